/*
 * Bean for one inefficient category of the API answer; it serves collections, object arrays and
 * primitive arrays alike. Every figure is stored as text, and each field is null until set.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

/**
 * The API summary of inefficient collections or arrays.
 */
public class InefficientSummary {

	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	/**
	 * total and inefficientCount are separate text counts. Nothing here ties one to the other, so
	 * callers set both.
	 */
	private String total;
	private String inefficientCount;
	/**
	 * One InefficientEntity row per problem found, stored as the caller's own list without
	 * copying.
	 */
	private List<InefficientEntity> inefficientEntities;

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

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getInefficientCount() {
		return inefficientCount;
	}

	public void setInefficientCount(String inefficientCount) {
		this.inefficientCount = inefficientCount;
	}

	public List<InefficientEntity> getInefficientEntities() {
		return inefficientEntities;
	}

	public void setInefficientEntities(List<InefficientEntity> inefficientEntities) {
		this.inefficientEntities = inefficientEntities;
	}
}
