package com.renvalor.nm.entity;

/**
 * The GCCardSet section of an NMT summary; carries only the MU counters.
 */
public class GCCardSetMU extends MU {
}
