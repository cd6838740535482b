/*
 * Lists the phases of a CMS collection cycle as GCPhase values, each with a display label and
 * flags for stop-the-world and young-collection phases.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCPhase;

public enum CMSPhase implements GCPhase {
    PAUSE_INIT_MARK("Initial Mark ", Boolean.TRUE),
    CONCURRENT_MARK("Concurrent Mark"),
    CONCURRENT_PRECLEAN("Concurrent Preclean"),
    CONCURRENT_ABORTABLE_PRECLEAN("Concurrent Abortable Preclean"),
    PAUSE_FINAL_REMARK("Final Remark ", Boolean.TRUE),
    CONCURRENT_SWEEP("Concurrent Sweep"),
    CONCURRENT_RESET("Concurrent Reset"),
    YOUNG_GC("Young GC", Boolean.TRUE, Boolean.TRUE),
    FULL_GC("Full GC", Boolean.TRUE),
    ;
    /**
     * Constants built with the one-argument constructor leave both boolean flags false, so they
     * report as concurrent, non-young phases.
     */
    private String displayText;
    private boolean isSTWPhase;
    private boolean isYoungGC;

    CMSPhase(String text) {
        this.displayText = text;
    }

    CMSPhase(String text, Boolean isSTWPhase) {
        this.displayText = text;
        this.isSTWPhase = isSTWPhase;
    }

    /**
     * Chains to the two-argument constructor, then sets the young flag, which YOUNG_GC alone uses.
     * The Boolean arguments are unboxed into the primitive fields.
     */
    CMSPhase(String text, Boolean isSTWPhase, Boolean isYoungGC) {
        this(text, isSTWPhase);
        this.isYoungGC = isYoungGC;
    }

    @Override
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public boolean isSTWPhase() {
        return isSTWPhase;
    }

    @Override
    public boolean isYoungGC() {
        return isYoungGC;
    }
}
