package com.renvalor.nm.entity;

/**
 * The Module section of an NMT summary; carries only the MU counters.
 */
public class ModuleMU extends MU {
}
