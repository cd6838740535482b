/*
 * Collects PSData rows in a HashMap keyed by pid. Adding a row whose pid is already present
 * replaces the earlier row.
 */
package com.renvalor.ycrash.entity.ps;

import java.util.HashMap;
import java.util.Map;

/**
 * ps output keyed by process id.
 */
public class PSTable {

	private Map<Long, PSData> psDatas = new HashMap<>();

	/**
	 * Returns the live map, so callers can change the table through it.
	 */
	public Map<Long, PSData> getPSDatas() {
		return psDatas;
	}

	public void addPSData(PSData psData) {
		psDatas.put(psData.getPid(), psData);
	}
}
