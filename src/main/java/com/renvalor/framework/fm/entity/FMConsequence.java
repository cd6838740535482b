/*
 * Maps each problem label to a fixed sentence describing its effect on an application, and looks
 * that sentence up by label, ignoring case.
 */
package com.renvalor.framework.fm.entity;

public enum FMConsequence {
    /**
     * The labels are compared with the primary problem text that the GC email code passes in, so a
     * label whose wording differs from that text makes the lookup come back empty.
     */
    MEMORY_LEAK("Memory Leak", "When an application suffers from a 'Memory Leak', it will result in OutOfMemoryError, poor response time, and high CPU consumption."),
    METASPACE_MEMORY_LEAK("Metaspace Memory Leak", "When an application suffers from a 'Metaspace Memory Leak', it will result in OutOfMemoryError, poor response time, and high CPU consumption."),
    OVER_ALLOCATED_MEMORY("Over Allocated Memory", "When memory is 'Over Allocated' beyond actual need, overall computing costs can go higher unnecessarily and GC pause times can also increase."),
    POOR_GC_THROUGHPUT("Poor GC Throughput", "Poor GC throughput will slow down the application, increase the response times and computing costs. It will impact user satisfaction and operational efficiency."),
    BACK_TO_BACK_FULL_GCS("Back to Back Full GCs", "When Full GC events run back-to-back, it will cause intermittent unresponsiveness, slower application response times and timeouts. It will impact user satisfaction and operational efficiency."),
    LONG_GC_PAUSES("Long GC Pauses", "Long GC pauses will degrade application response times and cause intermittent unresponsiveness, which may frustrate users and impact their overall experience.");

    // Attributes
    private final String problem;
    private final String consequence;

    // Constructor
    FMConsequence(String problem, String consequence) {
        this.problem = problem;
        this.consequence = consequence;
    }

    // Getters
    public String getProblem() {
        return problem;
    }

    public String getConsequence() {
        return consequence;
    }

    // Static method to get the consequence by problem name
    public static String getConsequenceByProblem(String problem) {
        // Scans every constant with equalsIgnoreCase, so 'long gc pauses' returns the
        // LONG_GC_PAUSES sentence; a null argument matches nothing because equalsIgnoreCase is
        // false for null.
        for (FMConsequence fmConsequence : FMConsequence.values()) {
            if (fmConsequence.getProblem().equalsIgnoreCase(problem)) {
                return fmConsequence.getConsequence();
            }
        }
        // On no match it returns an empty string, not null, so callers can append the result
        // without a null check.
        return "";
    }
}
