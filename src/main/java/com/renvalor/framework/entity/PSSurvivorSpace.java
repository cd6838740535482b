/*
 * Single-field holder that MemoryPool keeps under psSurvivorSpace for display.
 */
package com.renvalor.framework.entity;

/**
 * Usage of the PSSurvivorSpace memory pool (debug information).
 */
public class PSSurvivorSpace {
    private MemoryStats usage;

    public MemoryStats getUsage() { return usage; }
    public void setUsage(MemoryStats usage) { this.usage = usage; }
}
