/*
 * Plain holder of collected measurements and details for one process, exposed through getters and
 * setters with no logic of its own; each setter stores the given reference as is, so the caller
 * and this holder share the same collection afterwards.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoomiData {

	/**
	 * Starts null and is read and written only through getData and setData.
	 */
	private List<String> list;
	/**
	 * These maps start empty and are LinkedHashMaps, so their getters return non-null collections
	 * that iterate in insertion order until a setter replaces them.
	 */
	private Map<String, Double> execMap = new LinkedHashMap<>();
	private Map<String, Double> jobReqMap = new LinkedHashMap<>();
	private Map<String, String> jobStatusMap = new LinkedHashMap<>();
	private Map<String, List<String>> atomDetailsMap = new LinkedHashMap<>();
	private List<String> atomConnectorDetails = new ArrayList<>();
	public List<List<String>> getAtomDetailsList() {
		return atomDetailsList;
	}

	public void setAtomDetailsList(List<List<String>> atomDetailsList) {
		this.atomDetailsList = atomDetailsList;
	}

	/**
	 * Starts as an empty list, unlike list and recentTenJobs, which stay null until set.
	 */
	private List<List<String>> atomDetailsList = new ArrayList<>();
	/**
	 * Null until set; totalTimePeriod below defaults to 0.0.
	 */
	private String timeDuration =null;
	private double totalTimePeriod;
	private String processId;
	/**
	 * Null until setRecentTenJobs is called; nothing here limits its size.
	 */
	private Map<String, Integer> recentTenJobs;

	public String getTimeDuration() {
		return timeDuration;
	}

	public void setTimeDuration(String timeDuration) {
		this.timeDuration = timeDuration;
	}

	public List<String> getAtomConnectorDetails() {
		return atomConnectorDetails;
	}

	public void setAtomConnectorDetails(List<String> atomConnectorDetails) {
		this.atomConnectorDetails = atomConnectorDetails;
	}

	public Map<String, Integer> getRecentTenJobs() {
		return recentTenJobs;
	}

	public void setRecentTenJobs(Map<String, Integer> recentTenJobs) {
		this.recentTenJobs = recentTenJobs;
	}

	public List<String> getData() {
		return list;
	}

	public void setData(List<String> list) {
		this.list = list;
	}

	public Map<String, Double> getExecMap() {
		return execMap;
	}

	public void setExecMap(Map<String, Double> execMap) {
		this.execMap = execMap;
	}

	public Map<String, Double> getJobReqMap() {
		return jobReqMap;
	}

	public void setJobReqMap(Map<String, Double> jobReqMap) {
		this.jobReqMap = jobReqMap;
	}

	public Map<String, String> getJobStatusMap() {
		return jobStatusMap;
	}

	public void setJobStatusMap(Map<String, String> jobStatusMap) {
		this.jobStatusMap = jobStatusMap;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public Map<String, List<String>> getAtomDetailsMap() {
		return atomDetailsMap;
	}

	public void setAtomDetailsMap(Map<String, List<String>> atomDetailsMap) {
		this.atomDetailsMap = atomDetailsMap;
	}

	public double getTotalTimePeriod() {
		return totalTimePeriod;
	}

	public void setTotalTimePeriod(double totalTimePeriod) {
		this.totalTimePeriod = totalTimePeriod;
	}	
}
