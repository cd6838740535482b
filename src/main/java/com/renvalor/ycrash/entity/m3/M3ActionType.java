/*
 * Holds command prefixes.
 */
package com.renvalor.ycrash.entity.m3;

/**
 * Commands M3 sends to the agent; the process id follows the command.
 */
public enum M3ActionType {
	/**
	 * The trailing space lets an id follow directly: "capture " + 1234 gives "capture 1234".
	 */
	CAPTURE("capture ");

	private final String command;

	M3ActionType(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}
}
