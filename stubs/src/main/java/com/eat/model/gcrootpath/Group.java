/*
 * Stand-in for the heap engine class com.eat.model.gcrootpath.Group (not served anywhere): its constants as the callers name them.
 */
package com.eat.model.gcrootpath;

public enum Group {
	FROM_GC_ROOTS, FROM_GC_ROOTS_BY_CLASS, FROM_OBJECTS_BY_CLASS
}

