/*
 * Holds one MemoryStats for this pool; it stays null until setUsage runs.
 */
package com.renvalor.framework.entity;

/**
 * Usage of the PSEdenSpace memory pool (debug information).
 */
public class PSEdenSpace {
    private MemoryStats usage;

    public MemoryStats getUsage() { return usage; }
    public void setUsage(MemoryStats usage) { this.usage = usage; }
}
