/*
 * Pairs the matched incidents with their SearchStats. Both start empty rather than null, so a
 * search with no hits still yields an empty list and empty count maps.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.Incident;

import java.util.ArrayList;
import java.util.List;

/**
 * The incidents a search found and their counts.
 */
public class IncidentsSearchResult {

	private List<Incident> incidents = new ArrayList<>();
	private SearchStats stats = new SearchStats();

	public List<Incident> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<Incident> incidents) {
		this.incidents = incidents;
	}

	public SearchStats getStats() {
		return stats;
	}

	public void setStats(SearchStats stats) {
		this.stats = stats;
	}
}
