/*
 * Holds one server entry: its id, its address text and an active flag.
 */
package com.renvalor.ycrash.entity.delete;

/**
 * A server of a multi-server installation (yc_server row); serverIP is "ip-port".
 */
public class YCServerIP {

	private int ycServerID;
	private String serverIP;
	/**
	 * Defaults to false, and ycServerID to 0, until they are set.
	 */
	private boolean active;

	public int getYcServerID() {
		return ycServerID;
	}

	public void setYcServerID(int ycServerID) {
		this.ycServerID = ycServerID;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
