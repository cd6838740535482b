/*
 * Holds a kernel parameter table keyed by parameter name.
 */
package com.renvalor.ycrash.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kernel parameters of the kernel artifact (sysctl style "name = value" lines), in file order.
 */
public class KernelData {

	/**
	 * A LinkedHashMap keeps parameters in the order they were put, so the first line read stays
	 * first.
	 */
	private Map<String, String> kernelParams = new LinkedHashMap<>();

	public KernelData() {
	}

	/**
	 * Stores the given map itself, so that map's own ordering applies and null is accepted.
	 */
	public KernelData(Map<String, String> kernelParams) {
		this.kernelParams = kernelParams;
	}

	public Map<String, String> getKernelParams() {
		return kernelParams;
	}

	public void setKernelParams(Map<String, String> kernelParams) {
		this.kernelParams = kernelParams;
	}
}
