/*
 * Holds the phase records from one G1 logging block and derives summary heap and time values from
 * them. Each summary method walks the five named phases in a fixed order and skips any phase, size
 * record or value that is null. Timestamps and start heap sizes take the first value found. The
 * end heap size takes the last value found, scanning backward. Minimum end size and maximum
 * allocated size fold over all five phases, and the time methods add phase real times, counting
 * initial mark, remark and cleanup as stop-the-world. The catch-all concurrent entry is returned
 * by getAllPhases but takes no part in any computed value.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The details from a g1 gc logging section.
 * These entries are specific to information within a single logging block for G1.
 *
 */
public class G1Detail extends GCEventDetail {
    /**
     * some optional phases
     */
    private GCPhaseDetail initialMark;
    private GCPhaseDetail rootRegionScanning;

    /**
     * the concurrent marking phase
     */
    private GCPhaseDetail concurrentMarking;

    /**
     * the remark phase
     */
    private GCPhaseDetail remark;

    /**
     * the cleanup phase
     */
    private GCPhaseDetail cleanup;

    /**
     * An optional catch-all entry for all phases involving any concurrency.
     */
    private GCPhaseDetail catchAllConcurrent;

    /**
     * Only stored and returned by its accessors; no calculation in this class reads it.
     */
    private boolean isConcurrentCycle;

    @Override
    public List<GCPhaseDetail> getAllPhases() {
        // The list always has six entries in this fixed order, with null for every phase not set,
        // so callers must handle null elements.
        List<GCPhaseDetail> phaseDetails = new ArrayList<>();
        phaseDetails.add(initialMark);
        phaseDetails.add(rootRegionScanning);
        phaseDetails.add(concurrentMarking);
        phaseDetails.add(remark);
        phaseDetails.add(cleanup);
        phaseDetails.add(catchAllConcurrent);
        return phaseDetails;
    }



    /**
     * A null argument is ignored. The first non-null phase becomes the concurrentMarking field
     * itself, and each later one is passed to add on that same first object instead of replacing
     * it.
     */
    public void addConcurrentMarking(GCPhaseDetail phaseDetail) {
        if(phaseDetail == null) {
            return;
        }
        if(concurrentMarking  == null) {
            concurrentMarking = phaseDetail;
            return;
        }
        concurrentMarking.add(phaseDetail);
    }

    /**
     * Checks in the order initial mark, concurrent marking, root region scanning, remark, cleanup,
     * so concurrent marking wins over root region scanning when both have a time. Returns null
     * when no phase has one.
     */
    public GCEventCalendar getFirstAvailableTimeStamp() {
        if(initialMark != null && initialMark.getWhen() != null) {
            return initialMark.getWhen();
        }
        if(concurrentMarking != null && concurrentMarking.getWhen() != null) {
            return concurrentMarking.getWhen();
        }
        if(rootRegionScanning != null && rootRegionScanning.getWhen() != null) {
            return rootRegionScanning.getWhen();
        }
        if(remark != null && remark.getWhen() != null) {
            return remark.getWhen();
        }
        if(cleanup != null && cleanup.getWhen() != null) {
            return cleanup.getWhen();
        }
        return null;
    }

    /**
     * Uses the same order as getFirstAvailableTimeStamp, and a phase counts only if both its
     * overall size and start size are present. For example, if initialMark has a size record with
     * a null start size, the search moves on to concurrentMarking.
     */
    public Long getFirstAvailableStartHeapSize() {
        if(initialMark != null
                && initialMark.getOverallSize() != null
                && initialMark.getOverallSize().getStartHeapSize() != null) {

            return initialMark.getOverallSize().getStartHeapSize();
        }
        if(concurrentMarking != null
                && concurrentMarking.getOverallSize() != null
                && concurrentMarking.getOverallSize().getStartHeapSize() != null)
            {
            return concurrentMarking.getOverallSize().getStartHeapSize();
        }
        if(rootRegionScanning != null
                && rootRegionScanning.getOverallSize() != null
                && rootRegionScanning.getOverallSize().getStartHeapSize() != null) {

            return rootRegionScanning.getOverallSize().getStartHeapSize();
        }
        if(remark != null
                && remark.getOverallSize() != null
                && remark.getOverallSize().getStartHeapSize() != null) {

            return remark.getOverallSize().getStartHeapSize();
        }
        if(cleanup != null
                && cleanup.getOverallSize() != null
                && cleanup.getOverallSize().getStartHeapSize() != null) {

            return cleanup.getOverallSize().getStartHeapSize();
        }
        return null;
    }


    /**
     * Walks the forward order in reverse, from cleanup back to initialMark, returning the first
     * end heap size found, so the latest phase with a value decides.
     */
    public Long getLastAvaialbleEndHeapSize() {
        if(cleanup != null
                && cleanup.getOverallSize() != null
                && cleanup.getOverallSize().getEndHeapSize() != null) {

            return cleanup.getOverallSize().getEndHeapSize();
        }
        if(remark != null
                && remark.getOverallSize() != null
                && remark.getOverallSize().getEndHeapSize() != null) {

            return remark.getOverallSize().getEndHeapSize();
        }
        if(rootRegionScanning != null
                && rootRegionScanning.getOverallSize() != null
                && rootRegionScanning.getOverallSize().getEndHeapSize() != null) {

            return rootRegionScanning.getOverallSize().getEndHeapSize();
        }
        if(concurrentMarking != null
                && concurrentMarking.getOverallSize() != null
                && concurrentMarking.getOverallSize().getEndHeapSize() != null) {

            return concurrentMarking.getOverallSize().getEndHeapSize();
        }
        if(initialMark != null
                && initialMark.getOverallSize() != null
                && initialMark.getOverallSize().getEndHeapSize() != null) {

            return initialMark.getOverallSize().getEndHeapSize();
        }

        return null;
    }


    public Long getMinimumEndHeapSize() {
        // Long.MAX_VALUE marks that no end size has been seen yet. The first present value
        // replaces it, and later ones are folded in with Math.min.
        long min = Long.MAX_VALUE;
        if(initialMark != null
                && initialMark.getOverallSize() != null
                && initialMark.getOverallSize().getEndHeapSize() != null) {

            min = initialMark.getOverallSize().getEndHeapSize();
        }
        if(concurrentMarking != null
                && concurrentMarking.getOverallSize() != null
                && concurrentMarking.getOverallSize().getEndHeapSize() != null) {

            min = Math.min(min,concurrentMarking.getOverallSize().getEndHeapSize());
        }
        if(rootRegionScanning != null
                && rootRegionScanning.getOverallSize() != null
                && rootRegionScanning.getOverallSize().getEndHeapSize() != null) {

            min = Math.min(min,rootRegionScanning.getOverallSize().getEndHeapSize());
        }
        if(remark != null
                && remark.getOverallSize() != null
                && remark.getOverallSize().getEndHeapSize() != null) {

            min = Math.min(min,remark.getOverallSize().getEndHeapSize());
        }
        if(cleanup != null
                && cleanup.getOverallSize() != null
                && cleanup.getOverallSize().getEndHeapSize() != null) {

            min = Math.min(min,cleanup.getOverallSize().getEndHeapSize());
        }
            // Returns null both when no phase had an end size and when the smallest one is 0. For
            // example, end sizes 400 and 250 give 250, while 400 and 0 give null.
            if(min == 0 || min == Long.MAX_VALUE) {
            return null;
        }
        return min;
    }


    public Long getMaximumAllocatedHeapSize() {
        // Long.MIN_VALUE marks that no allocated size has been seen. With allocated sizes 1024 and
        // 2048, max ends at 2048.
        long max = Long.MIN_VALUE;
        if(initialMark != null
                && initialMark.getOverallSize() != null
                && initialMark.getOverallSize().getAllocatedSize() != null) {

            max = initialMark.getOverallSize().getAllocatedSize();
        }
        if(concurrentMarking != null
                && concurrentMarking.getOverallSize() != null
                && concurrentMarking.getOverallSize().getAllocatedSize() != null) {

            max = Math.max(max,concurrentMarking.getOverallSize().getAllocatedSize());
        }
        if(rootRegionScanning != null
                && rootRegionScanning.getOverallSize() != null
                && rootRegionScanning.getOverallSize().getAllocatedSize() != null) {

            max = Math.max(max,rootRegionScanning.getOverallSize().getAllocatedSize());
        }
        if(remark != null
                && remark.getOverallSize() != null
                && remark.getOverallSize().getAllocatedSize() != null) {

            max = Math.max(max,remark.getOverallSize().getAllocatedSize());
        }
        if(cleanup != null
                && cleanup.getOverallSize() != null
                && cleanup.getOverallSize().getAllocatedSize() != null) {

            max = Math.max(max,cleanup.getOverallSize().getAllocatedSize());
        }
        // A maximum of 0 is reported as null, the same as having no values at all.
        if(max == 0 || max == Long.MIN_VALUE) {
            return null;
        }
        return max;
    }


    /**
     * Sums the real time of the five named phases, with each absent phase or time adding 0. The
     * catch-all entry is not included, so the result is 0 when no named phase has a time.
     */
    protected float computeTotalGCTime() {

        float totalTime = initialMark != null && initialMark.getGcTime() != null? initialMark.getGcTime().getRealTime() : 0;
        totalTime += concurrentMarking != null && concurrentMarking.getGcTime() != null? concurrentMarking.getGcTime().getRealTime() : 0;
        totalTime += rootRegionScanning != null && rootRegionScanning.getGcTime() != null? rootRegionScanning.getGcTime().getRealTime() : 0;
        totalTime += remark != null && remark.getGcTime() != null? remark.getGcTime().getRealTime() : 0;
        totalTime += cleanup != null && cleanup.getGcTime() != null? cleanup.getGcTime().getRealTime() :0;
        return totalTime;
    }


    public GCTime computeGCTime() {
        float totalTime = computeTotalGCTime();
        float stwTime = 0;
        // Collects one entry per stop-the-world phase that has a time, in the order initial mark,
        // remark, cleanup. The list can therefore hold zero to three values.
        List<Float> phaseSTWTimes = new ArrayList<>();
        if(initialMark != null && initialMark.getGcTime() != null) {
            float time = initialMark.getGcTime().getRealTime();
            stwTime +=  time;
            phaseSTWTimes.add(time);
        }
        if(remark != null && remark.getGcTime() != null) {
            float time = remark.getGcTime().getRealTime();
            stwTime +=  time;
            phaseSTWTimes.add(time);
        }
        if(cleanup != null && cleanup.getGcTime() != null) {
            float time = cleanup.getGcTime().getRealTime();
            stwTime +=  time;
            phaseSTWTimes.add(time);
        }
        // No GCTime is produced when both sums are zero, so callers must handle a null result.
        if(totalTime == 0 && stwTime == 0) {
            return null;
        }

        float concurrentTime = 0;
        // Concurrent time is whatever part of the total is not stop-the-world, and it stays 0
        // otherwise. For example, a total of 12.5 with a stop-the-world sum of 3.0 gives 9.5.
        if (totalTime > stwTime) {
            concurrentTime = totalTime - stwTime;
        }
        // The GCTime is built from the total, and the concurrent time and per-phase stop-the-world
        // list are set on it afterward. The stop-the-world sum itself is not stored.
        GCTime gcTime = new GCTime(totalTime);
        gcTime.setConcurrentTime(concurrentTime);
        gcTime.setPhaseSTWTimes(phaseSTWTimes);
        return gcTime;
    }

    public GCPhaseDetail getInitialMark() {
        return initialMark;
    }

    public void setInitialMark(GCPhaseDetail initialMark) {
        this.initialMark = initialMark;
    }

    public GCPhaseDetail getRootRegionScanning() {
        return rootRegionScanning;
    }

    public void setRootRegionScanning(GCPhaseDetail rootRegionScanning) {
        this.rootRegionScanning = rootRegionScanning;
    }

    public GCPhaseDetail getConcurrentMarking() {
        return concurrentMarking;
    }

    /**
     * Replaces any phase that addConcurrentMarking has built up, and a later addConcurrentMarking
     * call then adds into this object.
     */
    public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
        this.concurrentMarking = concurrentMarking;
    }

    public GCPhaseDetail getRemark() {
        return remark;
    }

    public void setRemark(GCPhaseDetail remark) {
        this.remark = remark;
    }

    public GCPhaseDetail getCleanup() {
        return cleanup;
    }

    public void setCleanup(GCPhaseDetail cleanup) {
        this.cleanup = cleanup;
    }

    public GCPhaseDetail getCatchAllConcurrent() {
        return catchAllConcurrent;
    }

    public void setCatchAllConcurrent(GCPhaseDetail catchAllConcurrent) {
        this.catchAllConcurrent = catchAllConcurrent;
    }

    public boolean isConcurrentCycle() {
        return isConcurrentCycle;
    }

    /**
     * Setting this flag changes no value computed by this class.
     */
    public void setConcurrentCycle(boolean concurrentCycle) {
        isConcurrentCycle = concurrentCycle;
    }
}
