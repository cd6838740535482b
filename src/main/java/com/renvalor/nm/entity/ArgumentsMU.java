package com.renvalor.nm.entity;

/**
 * The Arguments section of an NMT summary; carries only the MU counters.
 */
public class ArgumentsMU extends MU {
}
