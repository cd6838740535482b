/*
 * Maps each outcome to a short stored code that can differ from the constant name, such as
 * DETECTED_PROBLEMS stored as PROBLEMS, so valueOf cannot read stored codes.
 */
package com.renvalor.framework.entity;

/**
 * Outcome of a report, stored by its code in the status column of gc_report/ft_report.
 */
public enum ReportStatus {
    GOOD("GOOD"), DETECTED_PROBLEMS("PROBLEMS"), FAILED_TO_PARSE("FAILED"), SHORT_DURATION("SHORT");

    private final String code;

    ReportStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** null for an unknown or missing code. */
    public static ReportStatus fromCode(String code) {
        // Linear scan ignoring case, so "good" gives GOOD; a null code never matches because
        // equalsIgnoreCase returns false for null.
        for (ReportStatus status : values()) {
            if (status.code.equalsIgnoreCase(code)) {
                return status;
            }
        }
        return null;
    }
}
