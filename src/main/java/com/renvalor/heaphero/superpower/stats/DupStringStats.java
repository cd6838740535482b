/*
 * For strings, waste counts every copy after the first, plus each distinct backing array that has
 * not appeared earlier in the same group.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate strings: strings whose text another string also has.
 */
public class DupStringStats {

	public static class DupString extends DupObject {
	}

	/** Duplicated values, largest waste first. */
	public List<DupString> dupStrings = new ArrayList<>();
	public long dupStringsOvhd;
	public int nStrings;
	public int nUniqueStringValues;
}
