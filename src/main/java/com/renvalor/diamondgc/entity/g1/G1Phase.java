package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCPhase;

/**
 * Lists the G1 collection phases as GCPhase values, pairing each display label with stop-the-world
 * and young-collection flags.
 */
public enum G1Phase implements GCPhase {
    PAUSE_INIT_MARK("Initial Mark", true),
    ROOT_REGION_MARKING("Root Region Scanning"),
    CONCURRENT_MARKING("Concurrent Marking"),
    /**
     * This constant is labelled simply "Concurrent" and has both flags false.
     */
    CATCH_ALL_CONCURRENT("Concurrent"),
    REMARK("Remark", true),
    YOUNG_GC("Young GC", true, true),
    FULL_GC("Full GC", true),
    CLEANUP("Cleanup", true),
    ;

    private String displayText;
    private boolean isSTWPhase;
    private boolean isYoungGC;

    G1Phase(String text) {
        this.displayText = text;
    }

    G1Phase(String text, boolean isSTWPhase) {
        this.displayText = text;
        this.isSTWPhase = isSTWPhase;
    }

    /**
     * Delegates to the two-argument constructor and then records the young flag. YOUNG_GC is the
     * only constant that sets it.
     */
    G1Phase(String text, Boolean isSTWPhase, Boolean isYoungGC) {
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
