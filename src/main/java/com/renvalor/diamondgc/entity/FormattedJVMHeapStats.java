/*
 * Packs ten heap sizes, each as a display string and as a float, all in the unit given by format,
 * so a page can show text and plot numbers from one object. Lombok generates a getter for every
 * final field; nothing is computed here.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.reporter.BytesFormatter;

import lombok.Getter;

/**
 * Heap sizes of a JVMHeapStats in one display unit, as text and as numbers.
 */
@Getter
public class FormattedJVMHeapStats {
	private final String peakYoungGenSize, youngGenSize, peakOldGenSize, oldGenSize, peakPermGenSize, permGenSize,
			peakMetaSpaceSize, metaSpaceSize, peakTotalSize, totalSize;
	/**
	 * The unit shared by every String and float field of the object.
	 */
	private final BytesFormatter.Format format;
	private final float peakYoungGenSizeValue, youngGenSizeValue, peakOldGenSizeValue, oldGenSizeValue, peakPermGenSizeValue,
			permGenSizeValue, peakMetaSpaceSizeValue, metaSpaceSizeValue, peakTotalSizeValue, totalSizeValue;

	/**
	 * All 21 arguments are positional and many share a type, so swapping two strings or two floats
	 * still compiles. Keep the order string sizes, then format, then float values; within each
	 * group the order is young, old, perm, metaspace, total, with peak before current.
	 */
	public FormattedJVMHeapStats(String peakYoungGenSize, String youngGenSize, String peakOldGenSize, String oldGenSize,
			String peakPermGenSize, String permGenSize, String peakMetaSpaceSize, String metaSpaceSize, String peakTotalSize,
			String totalSize, BytesFormatter.Format format, float peakYoungGenSizeValue, float youngGenSizeValue,
			float peakOldGenSizeValue, float oldGenSizeValue, float peakPermGenSizeValue, float permGenSizeValue,
			float peakMetaSpaceSizeValue, float metaSpaceSizeValue, float peakTotalSizeValue, float totalSizeValue) {
		this.peakYoungGenSize = peakYoungGenSize;
		this.youngGenSize = youngGenSize;
		this.peakOldGenSize = peakOldGenSize;
		this.oldGenSize = oldGenSize;
		this.peakPermGenSize = peakPermGenSize;
		this.permGenSize = permGenSize;
		this.peakMetaSpaceSize = peakMetaSpaceSize;
		this.metaSpaceSize = metaSpaceSize;
		this.peakTotalSize = peakTotalSize;
		this.totalSize = totalSize;
		this.format = format;
		this.peakYoungGenSizeValue = peakYoungGenSizeValue;
		this.youngGenSizeValue = youngGenSizeValue;
		this.peakOldGenSizeValue = peakOldGenSizeValue;
		this.oldGenSizeValue = oldGenSizeValue;
		this.peakPermGenSizeValue = peakPermGenSizeValue;
		this.permGenSizeValue = permGenSizeValue;
		this.peakMetaSpaceSizeValue = peakMetaSpaceSizeValue;
		this.metaSpaceSizeValue = metaSpaceSizeValue;
		this.peakTotalSizeValue = peakTotalSizeValue;
		this.totalSizeValue = totalSizeValue;
	}
}
