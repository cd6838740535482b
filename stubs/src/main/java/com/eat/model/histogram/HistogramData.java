/*
 * Stand-in for the heap engine class com.eat.model.histogram.HistogramData (not served anywhere): a plain value the callers only pass on (JSON).
 */
package com.eat.model.histogram;

public class HistogramData {
}

