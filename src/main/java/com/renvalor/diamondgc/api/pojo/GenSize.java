/*
 * Immutable pair of preformatted texts for one region's allocated and peak sizes, with Lombok
 * getters only.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;

/**
 * Allocated and peak size of one memory region, formatted as text.
 */
@Getter
public class GenSize {
	private final String allocatedSize;
	private final String peakSize;

	public GenSize(String allocatedSize, String peakSize) {
		this.allocatedSize = allocatedSize;
		this.peakSize = peakSize;
	}
}
