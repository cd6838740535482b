/*
 * Holds two immutable values so one method can return both.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Two values handed back together.
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
