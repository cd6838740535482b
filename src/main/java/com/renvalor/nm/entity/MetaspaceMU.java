package com.renvalor.nm.entity;

/**
 * The Metaspace section of an NMT summary; carries only the MU counters.
 */
public class MetaspaceMU extends MU {
}
