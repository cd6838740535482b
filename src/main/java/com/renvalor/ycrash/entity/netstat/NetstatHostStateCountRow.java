/*
 * Holds one host's per-state connection counts, a separate total, and a list of report item
 * numbers, with value equality over all three. The total is never derived from the state map: it
 * is only set through the constructor or setCount. Getters return the stored map and list
 * themselves, so a caller that changes them changes this row.
 */
package com.renvalor.ycrash.entity.netstat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class NetstatHostStateCountRow {
	private Map<String,Integer> statesCount;
	/**
	 * Read and written through getCount/setCount; nothing in this class sums statesCount into it.
	 */
	private int totalCount;
	private List<Integer> rcaReportItems;
	
	public NetstatHostStateCountRow(){}
	public NetstatHostStateCountRow(Map<String,Integer> statesCount,int count,List<Integer> rcaReportItems){
		this.statesCount=statesCount;
		this.totalCount=count;
		this.rcaReportItems=rcaReportItems;
	}
	public Map<String, Integer> getStatesCount() {
		return statesCount;
	}
	public void setStatesCount(Map<String, Integer> statesCount) {
		this.statesCount = statesCount;
	}
	public int getCount() {
		return totalCount;
	}
	public void setCount(int count) {
		this.totalCount = count;
	}
	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}
	public void setRcaReportItems(List<Integer> rcaReportItems) {
		this.rcaReportItems = rcaReportItems;
	}
	
	@Override
	public String toString() {
		return "NetstatHostStateCountRow [statesCount=" + statesCount + ", count=" + totalCount + ", rcaReportItems="
				+ rcaReportItems + "]";
	}
	
	@Override
	public int hashCode() {
		// hashCode and equals use the same three mutable fields, so a row used as a hash key must
		// not be changed afterwards.
		return Objects.hash(totalCount, rcaReportItems, statesCount);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetstatHostStateCountRow other = (NetstatHostStateCountRow) obj;
		return totalCount == other.totalCount && Objects.equals(rcaReportItems, other.rcaReportItems)
				&& Objects.equals(statesCount, other.statesCount);
	}
	
	
	/**
	 * Creates an ArrayList on first use, so a row built with the no-argument constructor or given
	 * a null list still accepts items; duplicate values are kept.
	 */
	public void addRCAReportItem(int counter) {
		if(rcaReportItems == null) {
			rcaReportItems = new ArrayList<Integer>();
		}
		rcaReportItems.add(counter);
	}

}
