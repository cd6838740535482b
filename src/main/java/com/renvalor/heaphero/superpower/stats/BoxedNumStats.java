/*
 * Plain holder filled by HeapStats; the waste of a boxed object is its size minus the byte width
 * of its primitive.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxed numbers (Integer, Long, ...): how many there are and the memory they take beyond the
 * primitive values they hold, in total and per type.
 */
public class BoxedNumStats {

	/** Per boxed type, largest waste first. */
	public List<ClassStats> boxedNumByType = new ArrayList<>();
	public long nObjs;
	public long ovhd;
}
