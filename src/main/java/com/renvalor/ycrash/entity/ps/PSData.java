/*
 * An immutable pair built once per parsed ps row; PSTable keys it by pid.
 */
package com.renvalor.ycrash.entity.ps;

/**
 * One row of ps output: the process id and its full command line.
 */
public class PSData {

	private long pid;
	private String command;

	public PSData(long pid, String command) {
		this.pid = pid;
		this.command = command;
	}

	public long getPid() {
		return pid;
	}

	public String getCommand() {
		return command;
	}
}
