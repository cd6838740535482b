/*
 * Stand-in for the heap engine class com.eat.model.gcroot.GCRootData (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.gcroot;

public class GCRootData {
}

