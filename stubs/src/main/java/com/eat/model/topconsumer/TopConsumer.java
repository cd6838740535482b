/*
 * Stand-in for the heap engine class com.eat.model.topconsumer.TopConsumer (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.topconsumer;

public class TopConsumer {
}

