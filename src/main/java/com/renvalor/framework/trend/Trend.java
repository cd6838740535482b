/*
 * Outcomes a trend analysis can report for a series of values.
 */
package com.renvalor.framework.trend;

public enum Trend {
    INCREASING,
    DECREASING,
    STABLE,
    MIXED,
    UNABLE_TO_DETERMINE;
}
