/*
 * Holds one thread parsed from an hs_err thread line, with every field kept as text.
 */
package com.renvalor.hserrpid.entity;

/**
 * One thread line of an hs_err file, e.g.
 * {@code 0x00007f44200b1770 JavaThread "Finalizer" daemon [_thread_blocked, id=23023, stack(...)]}:
 * threadType JavaThread, name Finalizer, state _thread_blocked, nativeThreadId 23023.
 */
public class HsErrPidThread {

	/**
	 * When the line has no quoted name, the parser stores the thread type here instead, so
	 * "VMThread" lines get the name VMThread.
	 */
	private String name;
	private String nativeThreadId;
	/**
	 * Null when the line has no bracketed _thread_ state right after the name.
	 */
	private String state;
	private String threadType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNativeThreadId() {
		return nativeThreadId;
	}

	public void setNativeThreadId(String nativeThreadId) {
		this.nativeThreadId = nativeThreadId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getThreadType() {
		return threadType;
	}

	public void setThreadType(String threadType) {
		this.threadType = threadType;
	}
}
