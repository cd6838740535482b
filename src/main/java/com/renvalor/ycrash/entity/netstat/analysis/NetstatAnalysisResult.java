/*
 * Accumulates netstat counts in four maps: per TCP state, per host, per protocol, and per host
 * broken down by state in NetstatHostStateCountRow objects. Each increment method creates its map
 * on first use, so getters return null until the first increment or setter call. Every count
 * starts at 1 on a key's first sighting and grows by one on each later call.
 */
package com.renvalor.ycrash.entity.netstat.analysis;

import com.renvalor.ycrash.entity.netstat.NetstatHostStateCountRow;

import java.util.HashMap;
import java.util.Map;

public class NetstatAnalysisResult {

	private Map<String, Integer> tcpStates;
	
	private Map<String, NetstatHostStateCountRow> hostStatescount;
	
	private Map<String, Integer> hosts;
	
	private Map<String, Integer> protocols;

	public NetstatAnalysisResult() {

	}
	
	/**
	 * hosts is not a parameter here, so it stays null until incrementHost or setHosts is called.
	 */
	public NetstatAnalysisResult(Map<String, Integer> tcpStates, Map<String, NetstatHostStateCountRow> hostStates, Map<String, Integer> protocols) {
		this.tcpStates=tcpStates;
		this.hostStatescount=hostStates;
		this.protocols=protocols;
	}
	
	public void incrementProtocol(String protocol) {
		if(this.protocols==null) {
			this.protocols=new HashMap<String, Integer>();
		}
		Integer count = this.protocols.get(protocol);
		// ++count unboxes, adds one and reboxes, so a stored 3 becomes 4 and is put back under the
		// same key; a null key is allowed by HashMap.
		count = count==null? new Integer(1) : ++count;
		this.protocols.put(protocol, count);
	}
	
	public void incrementHost(String host) {
		if(this.hosts==null) {
			this.hosts=new HashMap<String, Integer>();
		}
		Integer count = this.hosts.get(host);
		count = count==null? new Integer(1) : ++count;
		this.hosts.put(host, count);
	}

	/**
	 * Finds or creates the host's row and its state map, bumps the state's count, then puts both
	 * back so newly created objects end up in the maps. Two calls with ("h", "ESTABLISHED") give
	 * {h={ESTABLISHED=2}}. The row's totalCount and item list are left untouched.
	 */
	public void incrementStateCount(String host, String state) {
		if(this.hostStatescount==null) {
			this.hostStatescount=new HashMap<String, NetstatHostStateCountRow>();
		}
		NetstatHostStateCountRow netstatHostStateCountRow = this.hostStatescount.get(host);
		if(netstatHostStateCountRow==null) {
			netstatHostStateCountRow=new NetstatHostStateCountRow();
		}
		Map<String, Integer> stateCount = netstatHostStateCountRow.getStatesCount();
		if(stateCount == null) {
			stateCount=new HashMap<String, Integer>();
		}
		Integer count = stateCount.get(state);
		count = count==null? new Integer(1) : ++count;
		stateCount.put(state, count);
		netstatHostStateCountRow.setStatesCount(stateCount);
		this.hostStatescount.put(host, netstatHostStateCountRow);
	}

	public void incrementTCPState(String tcpState) {
		if(this.tcpStates==null) {
			this.tcpStates=new HashMap<>();
		}
		Integer count = this.tcpStates.get(tcpState);
		count = count==null? new Integer(1) : ++count;
		this.tcpStates.put(tcpState, count);
	}

	public Map<String, Integer> getTcpStates() {
		return tcpStates;
	}

	public void setTcpStates(Map<String, Integer> tcpStates) {
		this.tcpStates = tcpStates;
	}

	

	public Map<String, Integer> getProtocols() {
		return protocols;
	}

	public void setProtocols(Map<String, Integer> protocols) {
		this.protocols = protocols;
	}

	public Map<String, Integer> getHosts() {
		return hosts;
	}

	public void setHosts(Map<String, Integer> hosts) {
		this.hosts = hosts;
	}

	public Map<String, NetstatHostStateCountRow> getHostStatescount() {
		return hostStatescount;
	}

	public void setHostStatescount(Map<String, NetstatHostStateCountRow> hostStatescount) {
		this.hostStatescount = hostStatescount;
	}
}
