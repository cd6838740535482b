/*
 * Holds trailing phrases that can end report problem statements; hideProblemStatements strips the
 * first one found at the end of a text and tidies the spacing.
 */
package com.renvalor.ycrash.entity;

public enum HideErrorsInRCAReport {
    SEE_DETAIL_lINK("See the detail here."),
    CONSECUTIVE_FULL_GC("Read our recommendations to resolve consecutive Full GCs"),
    LONG_PAUSE("Read our recommendations to reduce long GC pause"),
    SYS_TIME("Read our recommendations to reduce sys time"),
    MEMORY_LEAK("Read our recommendations to resolve memory leak"),
    APP_WAITING_RESOURCES("Read our recommendations to fix this problem"),
    ELLIPES_ESCAPE("..."),
    THROUGHPUT("Read our recommendations to increase throughput"),
    TO_SEE_THE_DETAILS("To see the details click here."),
    EXAMINE_STACK_TRACE("Examine it's stacktrace."),
    EXAMINE_THEIR_STACKTRACE("Examine their stack trace.");
    private String hideString;

    HideErrorsInRCAReport(String hideString) {
        this.hideString = hideString;
    }

    public String getHideString() {
        return this.hideString;
    }

    public static String hideProblemStatements(String pattern) {
        // Constants are tried in declaration order and only the first that ends the trimmed text
        // is removed; a null argument throws at trim.
        for(HideErrorsInRCAReport hide : HideErrorsInRCAReport.values()) {
            pattern = pattern.trim();
            if(pattern.endsWith(hide.getHideString().trim()) && pattern.contains(hide.getHideString().trim())) {
                // Every occurrence is removed, not just the trailing one; e.g. "Heap grows.  See
                // the detail here." becomes "Heap grows.".
                return pattern.replace(hide.getHideString(), "").replaceAll("\\s+", " ").trim();
            }
        }
        return pattern;
    }
}
