/*
 * Stand-in for the heap engine class com.eat.util.ClassHierarchyNode (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.util;

public class ClassHierarchyNode {
}

