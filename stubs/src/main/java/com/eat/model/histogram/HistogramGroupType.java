/*
 * Stand-in for the heap engine class com.eat.model.histogram.HistogramGroupType (not served anywhere): its constants as the callers name them.
 */
package com.eat.model.histogram;

public enum HistogramGroupType {
	BY_CLASS, BY_SUPERCLASS, BY_CLASSLOADER, BY_PACKAGE
}

