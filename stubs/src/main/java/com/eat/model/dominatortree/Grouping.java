/*
 * Stand-in for the heap engine class com.eat.model.dominatortree.Grouping (not served anywhere): its constants as the callers name them.
 */
package com.eat.model.dominatortree;

public enum Grouping {
	NONE, BY_CLASS, BY_CLASSLOADER, BY_PACKAGE
}

