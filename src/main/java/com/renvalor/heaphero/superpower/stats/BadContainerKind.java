package com.renvalor.heaphero.superpower.stats;

/**
 * How a collection or array wastes memory.
 */
public enum BadContainerKind {
	/** holds no element */
	EMPTY,
	/** an array whose every slot is null (object arrays) or zero (primitive arrays) */
	ALL_NULLS_OR_ZEROS,
	/** less than half of its capacity is used */
	SPARSE
}
