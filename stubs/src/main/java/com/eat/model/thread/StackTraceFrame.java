/*
 * Stand-in for the heap engine class com.eat.model.thread.StackTraceFrame (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.thread;

public class StackTraceFrame {
}

