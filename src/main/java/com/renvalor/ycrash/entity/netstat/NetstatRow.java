/*
 * Holds one connection row: pid, protocol, queue sizes, both addresses and state.
 */
package com.renvalor.ycrash.entity.netstat;

/**
 * One connection of netstat output.
 */
public class NetstatRow {

	/**
	 * Boxed Long, so pid, receiveQ and sendQ may be null when they are passed that way.
	 */
	private Long pid;
	private String protocol;
	private Long receiveQ;
	private Long sendQ;
	private String localAddress;
	private String foreignAddress;
	private String state;

	/**
	 * For output without queue columns: receiveQ and sendQ are set to 0, so a missing queue reads
	 * the same as an empty one.
	 */
	public NetstatRow(Long pid, String protocol, String localAddress, String foreignAddress, String state) {
		this(pid, protocol, 0L, 0L, localAddress, foreignAddress, state);
	}

	public NetstatRow(Long pid, String protocol, Long receiveQ, Long sendQ, String localAddress,
			String foreignAddress, String state) {
		this.pid = pid;
		this.protocol = protocol;
		this.receiveQ = receiveQ;
		this.sendQ = sendQ;
		this.localAddress = localAddress;
		this.foreignAddress = foreignAddress;
		this.state = state;
	}

	public Long getPid() {
		return pid;
	}

	public String getProtocol() {
		return protocol;
	}

	public Long getReceiveQ() {
		return receiveQ;
	}

	public Long getSendQ() {
		return sendQ;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getForeignAddress() {
		return foreignAddress;
	}

	public String getState() {
		return state;
	}
}
