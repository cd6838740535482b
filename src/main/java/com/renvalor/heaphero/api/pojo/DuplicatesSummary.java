/*
 * Plain bean for one duplicates section of the API answer. The same class serves duplicate
 * strings, objects and primitive arrays, which are told apart only by the HeapHeroJSONResponse
 * field that holds the summary.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

/**
 * The API summary of duplicate strings, objects or primitive arrays.
 */
public class DuplicatesSummary {

	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	/**
	 * Both counts are held as text, like the sizes, and stay null until their setters run.
	 */
	private String totalCount;
	private String uniqueCount;
	/**
	 * One Entity row per duplicated value, stored as the caller's own list.
	 */
	private List<Entity> duplicates;

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getUniqueCount() {
		return uniqueCount;
	}

	public void setUniqueCount(String uniqueCount) {
		this.uniqueCount = uniqueCount;
	}

	public List<Entity> getDuplicates() {
		return duplicates;
	}

	public void setDuplicates(List<Entity> duplicates) {
		this.duplicates = duplicates;
	}
}
