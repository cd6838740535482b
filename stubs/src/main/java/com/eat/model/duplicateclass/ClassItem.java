/*
 * Stand-in for the heap engine class com.eat.model.duplicateclass.ClassItem (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.duplicateclass;

public class ClassItem {
}

