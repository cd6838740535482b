/*
 * Keeps three maps of compared netstat counts, each keyed by a label and holding a baseline and
 * benchmark pair.
 */
package com.renvalor.ycrash.entity.netstat.compare;

import com.renvalor.ycrash.entity.compare.CompareData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Netstat figures of two incidents side by side: connections per host, per TCP state and per
 * host and state.
 */
public class CompareReportNetstat {

	/**
	 * A LinkedHashMap keeps the labels in the order they were first added.
	 */
	private Map<String, CompareData> hosts = new LinkedHashMap<>();
	private Map<String, CompareData> tcpStates = new LinkedHashMap<>();
	private Map<String, CompareData> hostStates = new LinkedHashMap<>();

	public Map<String, CompareData> getHosts() {
		return hosts;
	}

	public void addHost(String host, CompareData compareData) {
		// Adding the same key again replaces its pair but keeps its first position.
		hosts.put(host, compareData);
	}

	public Map<String, CompareData> getTcpStates() {
		return tcpStates;
	}

	public void addTCPState(String tcpState, CompareData compareData) {
		tcpStates.put(tcpState, compareData);
	}

	public Map<String, CompareData> getHostStates() {
		return hostStates;
	}

	/**
	 * Keys are whatever text the caller builds for a host and a state.
	 */
	public void addHostStates(String hostState, CompareData compareData) {
		hostStates.put(hostState, compareData);
	}
}
