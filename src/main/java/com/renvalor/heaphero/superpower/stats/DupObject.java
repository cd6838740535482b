/*
 * objIdxInObjTable indexes the Heap object table, and getObjectForObjTableIdx turns it back into a
 * JObject.
 */
package com.renvalor.heaphero.superpower.stats;

/**
 * A value held by several equal objects: how many there are, the memory all but one of them waste
 * and the object-table index of one of them.
 */
public class DupObject {

	public long ovhd;
	public int nInstances;
	public int objIdxInObjTable;
}
