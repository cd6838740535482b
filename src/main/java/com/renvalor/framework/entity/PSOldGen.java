/*
 * Same shape as the other pool wrappers: one MemoryStats field named usage.
 */
package com.renvalor.framework.entity;

/**
 * Usage of the PSOldGen memory pool (debug information).
 */
public class PSOldGen {
    private MemoryStats usage;

    public MemoryStats getUsage() { return usage; }
    public void setUsage(MemoryStats usage) { this.usage = usage; }
}
