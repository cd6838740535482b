package com.renvalor.nm.entity;

/**
 * The Logging section of an NMT summary; carries only the MU counters.
 */
public class LoggingMU extends MU {
}
