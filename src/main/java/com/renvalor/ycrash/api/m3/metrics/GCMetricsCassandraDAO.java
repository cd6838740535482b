/*
 * Declares a class in the metrics package with no fields or methods.
 */
package com.renvalor.ycrash.api.m3.metrics;

public class GCMetricsCassandraDAO {
}
