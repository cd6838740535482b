/*
 * Splits events into young and full collections; the duration buckets keep separate counts for
 * these two.
 */
package com.renvalor.diamondgc.entity;

public enum GCEventType {
	YOUNG, FULL
}
