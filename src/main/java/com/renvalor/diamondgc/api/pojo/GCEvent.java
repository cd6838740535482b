/*
 * Holds the figures for one garbage collection event as a plain mutable bean. Each private field
 * is read and written only through its own getter and setter, with no validation, parsing or
 * derived values. Sizes and the timestamp are kept as strings exactly as set, so their units and
 * format are whatever the caller supplies. The two pause fields are stored independently, and
 * setting one never updates the other.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.diamondgc.entity.GCEventType;

public class GCEvent {

    private String timeStamp;
    private GCEventType gcType;
    /**
     * Primitive float, so an event whose duration was never set reads as 0 rather than null.
     */
    private float durationInSecs;
    /**
     * Boxed Float, so null can mean no pause value was set; callers that unbox it must check for
     * null first.
     */
    private Float pauseDurationInSecs;
    /**
     * Kept apart from the seconds value: nothing here converts between the two, so a caller that
     * sets only one leaves the other null.
     */
    private Float pauseDurationInms;
    /**
     * This and the size fields below are opaque strings with no arithmetic on them, so
     * reclaimedBytes is not computed from the before and after heap sizes.
     */
    private String reclaimedBytes;
    private String heapSizeBeforeGC;
    private String heapSizeAfterGC;
    private String youngGenSizeBeforeGC;
    private String youngGenSizeAfterGC;
    private String oldGenSizeBeforeGC;
    private String oldGenSizeAfterGC;
    /**
     * Both the perm gen and the metaspace pairs are present, and any pair left unset stays null.
     */
    private String permGenSizeBeforeGC;
    private String permGenSizeAfterGC;
    private String metaSpaceSizeBeforeGC;
    private String metaSpaceSizeAfterGC;
    private String classSpaceSizeBeforeGC;
    private String classSpaceSizeAfterGC;

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public GCEventType getGcType() {
        return gcType;
    }

    public void setGcType(GCEventType gcType) {
        this.gcType = gcType;
    }

    public String getReclaimedBytes() {
        return reclaimedBytes;
    }

    public void setReclaimedBytes(String reclaimedBytes) {
        this.reclaimedBytes = reclaimedBytes;
    }

    public String getHeapSizeBeforeGC() {
        return heapSizeBeforeGC;
    }

    /**
     * The parameter name differs from the field, but the value is stored straight into
     * heapSizeBeforeGC.
     */
    public void setHeapSizeBeforeGC(String beforeGCSize) {
        this.heapSizeBeforeGC = beforeGCSize;
    }

    public String getHeapSizeAfterGC() {
        return heapSizeAfterGC;
    }

    public void setHeapSizeAfterGC(String heapSizeAfterGC) {
        this.heapSizeAfterGC = heapSizeAfterGC;
    }

    public String getYoungGenSizeBeforeGC() {
        return youngGenSizeBeforeGC;
    }

    public void setYoungGenSizeBeforeGC(String youngGenSizeBeforeGC) {
        this.youngGenSizeBeforeGC = youngGenSizeBeforeGC;
    }

    public String getYoungGenSizeAfterGC() {
        return youngGenSizeAfterGC;
    }

    public void setYoungGenSizeAfterGC(String youngGenSizeAfterGC) {
        this.youngGenSizeAfterGC = youngGenSizeAfterGC;
    }

    public String getOldGenSizeBeforeGC() {
        return oldGenSizeBeforeGC;
    }

    public void setOldGenSizeBeforeGC(String oldGenSizeBeforeGC) {
        this.oldGenSizeBeforeGC = oldGenSizeBeforeGC;
    }

    public String getOldGenSizeAfterGC() {
        return oldGenSizeAfterGC;
    }

    public void setOldGenSizeAfterGC(String oldGenSizeAfterGC) {
        this.oldGenSizeAfterGC = oldGenSizeAfterGC;
    }

    public String getPermGenSizeBeforeGC() {
        return permGenSizeBeforeGC;
    }

    public void setPermGenSizeBeforeGC(String permGenSizeBeforeGC) {
        this.permGenSizeBeforeGC = permGenSizeBeforeGC;
    }

    public String getPermGenSizeAfterGC() {
        return permGenSizeAfterGC;
    }

    public void setPermGenSizeAfterGC(String permGenSizeAfterGC) {
        this.permGenSizeAfterGC = permGenSizeAfterGC;
    }

    public String getMetaSpaceSizeBeforeGC() {
        return metaSpaceSizeBeforeGC;
    }

    public void setMetaSpaceSizeBeforeGC(String metaSpaceSizeBeforeGC) {
        this.metaSpaceSizeBeforeGC = metaSpaceSizeBeforeGC;
    }

    public String getMetaSpaceSizeAfterGC() {
        return metaSpaceSizeAfterGC;
    }

    public void setMetaSpaceSizeAfterGC(String metaSpaceSizeAfterGC) {
        this.metaSpaceSizeAfterGC = metaSpaceSizeAfterGC;
    }

    public float getDurationInSecs() {
        return durationInSecs;
    }

    public void setDurationInSecs(float durationInSecs) {
        this.durationInSecs = durationInSecs;
    }

    public Float getPauseDurationInSecs() {
        return pauseDurationInSecs;
    }

    public void setPauseDurationInSecs(Float pauseDurationInSecs) {
        this.pauseDurationInSecs = pauseDurationInSecs;
    }

    public Float getPauseDurationInms() {
        return pauseDurationInms;
    }

    /**
     * Null is accepted and clears any earlier value.
     */
    public void setPauseDurationInms(Float pauseDurationInms) {
        this.pauseDurationInms = pauseDurationInms;
    }

    public String getClassSpaceSizeBeforeGC() {
        return classSpaceSizeBeforeGC;
    }

    public void setClassSpaceSizeBeforeGC(String classSpaceSizeBeforeGC) {
        this.classSpaceSizeBeforeGC = classSpaceSizeBeforeGC;
    }

    public String getClassSpaceSizeAfterGC() {
        return classSpaceSizeAfterGC;
    }

    /**
     * Like every setter here, this stores the value as given, with no check against the matching
     * before size.
     */
    public void setClassSpaceSizeAfterGC(String classSpaceSizeAfterGC) {
        this.classSpaceSizeAfterGC = classSpaceSizeAfterGC;
    }
}
