/*
 * Sorts incidents by the text that getTimeStampString returns.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.ycrash.entity.Incident;

import java.util.Comparator;

/**
 * Orders incidents by their timestamp, oldest first (Incident's own order is newest first).
 * Incidents without a timestamp come last.
 */
public class IncidentsTimestampComparator implements Comparator<Incident> {

	@Override
	public int compare(Incident one, Incident other) {
		String oneTime = one.www != null ? one.getTimeStampString() : null;
		String otherTime = other.www != null ? other.getTimeStampString() : null;
		// A null www or timestamp counts as missing: two missing are equal, and one missing sorts
		// after the other; present timestamps compare as strings.
		if (oneTime == null || otherTime == null) {
			return oneTime == null ? (otherTime == null ? 0 : 1) : -1;
		}
		return oneTime.compareTo(otherTime);
	}
}
