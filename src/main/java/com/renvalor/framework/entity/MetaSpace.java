/*
 * Wraps a single MemoryStats so this pool nests under MemoryPool as usage.
 */
package com.renvalor.framework.entity;

/**
 * Usage of the MetaSpace memory pool (debug information).
 */
public class MetaSpace {
    private MemoryStats usage;

    public MemoryStats getUsage() { return usage; }
    public void setUsage(MemoryStats usage) { this.usage = usage; }
}
