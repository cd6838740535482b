/*
 * Maps each garbage-collection cause label, as it appears in GC event data, to a help text that
 * explains it for display. Callers pass a label to getHelptext. It scans the constants in
 * declaration order and returns the matching text. When nothing matches, it returns the label
 * itself, so the caller always gets some text to show.
 */
package com.renvalor.ycrash.ui.helptext;

import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum HelpTextGCCauses {
    ALLOC_SMALL("AllocSmall", "GC triggered when the Gen0 allocation budget is exceeded due to small object (< 85 KB) allocations on the Small Object Heap (SOH). This is the most common GC cause during normal application operation."),

    ALLOC_LARGE("AllocLarge", "GC triggered when a large object (≥ 85 KB) is allocated on the Large Object Heap (LOH) and the LOH cannot satisfy the request without first reclaiming memory."),

    INDUCED("Induced", "GC explicitly forced by application code via GC.Collect(). The runtime must perform the collection immediately, regardless of current memory conditions. Frequent induced GCs can hurt application performance."),

    INDUCED_NOT_FORCED("InducedNotForced", "GC requested by application code or the runtime, but not a hard force — the runtime may defer it if conditions are not suitable. Less disruptive than Induced."),

    INDUCED_LOW_MEMORY("InducedLowMemory", " GC triggered by the .NET runtime upon detecting that the system is under low memory conditions. Unlike Induced, this is not initiated by application code but by the runtime's own memory monitoring."),

    INDUCED_COMPACTING("InducedCompacting", "GC triggered by application code requesting a compacting collection (e.g. via GCSettings.LargeObjectHeapCompactionMode or GC.Collect() with compaction). Compaction moves live objects together to reduce heap fragmentation, but is more expensive than a regular GC."),

    LOW_MEMORY("LowMemory", "GC triggered because the system is experiencing low available memory. The runtime initiates this to free up memory and relieve OS-level memory pressure."),

    LOW_MEMORY_HOST("LowMemoryHost", "GC triggered because the host environment (e.g. a container runtime or cloud host) has reported low memory conditions to the .NET runtime."),

    LOW_MEMORY_HOST_BLOCKING("LowMemoryHostBlocking", " GC triggered due to severe low memory reported by the host environment. This results in a blocking (stop-the-world) GC — the application is fully paused until the collection completes."),

    OUT_OF_SPACE_SOH("OutOfSpaceSOH", "GC triggered because the Small Object Heap (SOH) ran out of space and could not grow further to satisfy a new allocation request. If memory cannot be reclaimed, an OutOfMemoryException will be thrown."),

    OUT_OF_SPACE_LOH("OutOfSpaceLOH", "GC triggered because the Large Object Heap (LOH) ran out of space and could not provide a free segment for a large object allocation (≥ 85 KB). If memory cannot be reclaimed, an OutOfMemoryException will be thrown."),

    PM_FULL_GC("PMFullGC", "GC triggered by the runtime's Provisional Mode — an internal mechanism where the runtime temporarily switches to a more aggressive full GC strategy when it detects that Background GC is not keeping up with memory demand."),

    INTERNAL("Internal", " GC triggered internally by the .NET runtime for reasons not exposed to the application level — typically related to internal bookkeeping or runtime state management."),

    /**
     * Covers events whose cause was not recorded; it matches only the exact label "Empty", not an
     * empty string.
     */
    EMPTY(
            "Empty", "No GC cause was recorded for this event. This typically occurs when the GC event data is incomplete or the cause was not captured by the ETW/EventPipe tracing infrastructure.");

    /**
     * Lookup key compared against incoming labels; it differs from the constant's own name(), so
     * ALLOC_SMALL is found by "AllocSmall", not by "ALLOC_SMALL".
     */
    private String name;
    private String helptext;

    private static final Logger s_logger = LogManager.getLogger(HelpTextGCCauses.class);

    private HelpTextGCCauses(String name, String helptext) {
        this.name = name;
        this.helptext = helptext;
    }

    /**
     * Matching is exact and case-sensitive: "AllocSmall" returns the small-object text, while
     * "allocsmall" comes back unchanged. A null label matches no constant, because equals(null) is
     * false, so null is returned.
     */
    public static String getHelptext(String name) {
        try {
            // Linear scan over the fixed set of constants; the keys are all distinct, so at most
            // one can match and declaration order does not change the result.
            for (HelpTextGCCauses gc : HelpTextGCCauses.values()) {
                if (gc.name.equals(name)) {
                    return gc.helptext;
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is logged with the requested label, then control falls
            // through to the same fallback as a miss.
            s_logger.error("Failed to get the helptext " + name + ":" + ExceptionUtil.getBriefDetails(e));
        }
        // Fallback for unknown labels: the caller receives its own input, so an unrecognised cause
        // still shows its raw name instead of nothing.
        return name;
    }
}
