/*
 * One GenSize per region, each left null until set, with Lombok accessors.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * Sizes of the memory regions in the API response.
 */
@Getter
@Setter
public class JVMHeapSize {
	private GenSize youngGen;
	private GenSize oldGen;
	private GenSize permGen;
	private GenSize metaSpace;
	private GenSize total;
}
