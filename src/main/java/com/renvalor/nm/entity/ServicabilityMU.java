/*
 * Declares no members of its own, inheriting everything from MU unchanged.
 */
package com.renvalor.nm.entity;

public class ServicabilityMU extends MU {
}
