/*
 * Stand-in for the heap engine class com.eat.model.inspector.Overview (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.inspector;

public class Overview {
}

