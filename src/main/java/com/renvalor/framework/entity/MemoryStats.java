/*
 * Four strings per usage record, shared by Memory and the pool wrappers; no numbers are kept, so
 * callers format sizes before setting them and nothing here compares or sums them.
 */
package com.renvalor.framework.entity;

/**
 * One memory usage: init, used, committed and max sizes, formatted.
 */
public class MemoryStats {
    private String init;
    private String used;
    private String committed;
    private String max;

    public String getInit() { return init; }
    public void setInit(String init) { this.init = init; }
    public String getUsed() { return used; }
    public void setUsed(String used) { this.used = used; }
    public String getCommitted() { return committed; }
    public void setCommitted(String committed) { this.committed = committed; }
    public String getMax() { return max; }
    public void setMax(String max) { this.max = max; }
}
