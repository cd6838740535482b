/*
 * Filled by HeapStats after it groups equal objects. Each group adds one to nUniqObjs and all its
 * members to nObjs. A group of two or more becomes a DupObject whose waste is the object size
 * times one less than the count.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate objects (or primitive arrays): objects equal in class and content to another one.
 */
public class DupObjStats {

	/**
	 * The duplicates of one class.
	 */
	public static class DupObjType {
		public final JClass objClazz;
		public int nObjs;
		public int nUniqObjs;
		public long ovhd;

		public DupObjType(JClass objClazz) {
			this.objClazz = objClazz;
		}
	}

	/** Duplicated values, largest waste first. */
	public List<DupObject> dupObjs = new ArrayList<>();
	/** Classes with duplicates, largest waste first. */
	public List<DupObjType> dupObjTypes = new ArrayList<>();
	public long dupObjsOvhd;
	public int nObjs;
	public int nUniqObjs;
}
