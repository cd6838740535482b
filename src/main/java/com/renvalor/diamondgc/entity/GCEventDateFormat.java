/*
 * Tells whether an event's time came from a wall-clock stamp or from JVM uptime.
 */
package com.renvalor.diamondgc.entity;

/**
 * ABSOLUTE: the log printed a date and time; RELATIVE: only seconds since JVM start.
 */
public enum GCEventDateFormat {
	ABSOLUTE, RELATIVE
}
