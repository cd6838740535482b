/*
 * Holds only constants, with no fields or methods; the ordinals follow declaration order, starting
 * at NONE.
 */
package com.renvalor.fastthread.search;

/**
 * The thread attribute a search looks in; NONE looks in all of them.
 */
public enum FieldCriteria {
	NONE,
	ID,
	NAME,
	PRIORITY,
	STACKTRACE,
	STATE
}
