/*
 * Pairs the token found in a crash's problem statement with the explanation shown for it; the
 * explanation also serves to detect duplicates.
 */
package com.renvalor.hserrpid.entity;

/**
 * A reason of a JVM crash (e.g. SIGSEGV) and the text that explains it.
 */
public class CrashReason {

	private String reason;
	private String reasonText;

	public CrashReason(String reason, String reasonText) {
		this.reason = reason;
		this.reasonText = reasonText;
	}

	public String getReason() {
		return reason;
	}

	public String getReasonText() {
		return reasonText;
	}
}
