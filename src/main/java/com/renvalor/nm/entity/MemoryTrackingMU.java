package com.renvalor.nm.entity;

/**
 * The Memory Tracking section of an NMT summary; carries only the MU counters.
 */
public class MemoryTrackingMU extends MU {
}
