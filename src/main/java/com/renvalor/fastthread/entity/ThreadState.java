package com.renvalor.fastthread.entity;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.util.StringUtil;

/**
 * Thread states with the panel class, icon and colors used to display each one.
 */
public enum ThreadState {

	NEW("state-new", "fa fa-clock-o ", "00FFFF", "#28bacb", "#28bacb"),
	
	RUNNABLE("state-runnable", "fa fa-gear ", "00A99D", "#00A99D", "#E5F5F5"),
	
	BLOCKED("state-blocked", "fa fa-lock ", "D9534F", "#d9534f", "#F9DFDE"),
	
	WAITING("state-waiting", "fa fa-pause ", "F0AD4E", "#E28E41", "#F6E9DE"),
	
	TIMED_WAITING("state-timed-waiting", "fa fa-clock-o ", "337AB7", "#3276b1", "#c4daec"),
	
	TERMINATED("state-terminated", "fa fa-home ", "00008B","#191970", "#afafff"),
	
	/**
	 * IN_NATIVE and THREAD_BLOCKED share icon and colors, and are the only states flagged as
	 * forced-dump states.
	 */
	IN_NATIVE("state-native", "fa fa-envelope-o ", "FFA500","#ff9900", "#ffe9c0", TRUE),
	
	THREAD_BLOCKED("state-thread-blocked", "fa fa-envelope-o ", "FFA500","#ff9900", "#ffe9c0", TRUE),
	
	UNABLE_DETERMINE("state-undetermined", "fa fa-file ", "C2D150","#98ac00", "#F5F9BB")
	;

	/**
	 * Below fields are primarily related to what kind of icons/color to used when
	 * this state is displayed to the user.
	 */
	private String panel;
	private String faIcon;
	/**
	 * linkColor holds bare hex digits, while bgColor and newBgColor carry a leading '#'.
	 */
	private String linkColor;
	private String bgColor;
	private String newBgColor;
	
	/**
	 * Whether this is a state reported by forced thread dumps.
	 */
	private boolean isForcedDumpState;
	
	// State text treated as waiting in Object.wait()
	public final static String OBJECT_WAIT = "IN OBJECT.WAIT()";
	
	private ThreadState(String panel, String faIcon, String linkColor, String bgColor, String newBgColor) {
		this.panel = panel;
		this.faIcon = faIcon;
		this.linkColor = linkColor;
		this.bgColor = bgColor;
		this.newBgColor = newBgColor;
	}
	
	private ThreadState(String panel, String faIcon, String linkColor, String bgColor, String newBgColor, 
			boolean isForcedDumpState) {
		this(panel, faIcon, linkColor, bgColor, newBgColor);
		this.isForcedDumpState = isForcedDumpState;
	}
	

	
	public static boolean isValidThreadState(String text) {
		
		ThreadState state = fromString(text);
		
		// THREAD_BLOCKED, UNABLE_DETERMINE and null text (fromString gives null) all count as not
		// valid.
		if(state == ThreadState.NEW
				|| state == ThreadState.RUNNABLE
				|| state == ThreadState.BLOCKED
				|| state == ThreadState.WAITING
				|| state == ThreadState.TIMED_WAITING
				|| state == ThreadState.TERMINATED
				|| state == ThreadState.IN_NATIVE) {
			
			return TRUE;
		}
		
		return FALSE;
	}
	
	/**
	 * Lenient mode
	 * @param text <code>String</code> which is thread state name e.g. waiting
	 * or capital letter e.g. R or B etc.
	 * @return ThreadState object
	 */
	public static ThreadState fromString(String text) {
				
		// Invalid text yields null, not UNABLE_DETERMINE.
		if(!StringUtil.isValid(text)) return null;
		
		String lowercaseText = text.toLowerCase();
		
		// Order matters. "_thread_blocked" must be tested before "blocked", and "timed_waiting"
		// before "waiting". Only "NEW" and "new" match here, so "New" does not.
		if (text.contains("NEW") || text.contains("new")) {
			return ThreadState.NEW;
		} else if (lowercaseText.contains("runnable") || text.equals("R")) {
			return ThreadState.RUNNABLE;

		} else if (lowercaseText.contains("_thread_blocked")) {

			return ThreadState.THREAD_BLOCKED;

		} else if (lowercaseText.contains("blocked") || text.equals("B")) {
			return ThreadState.BLOCKED;
		} else if (lowercaseText.contains("timed_waiting")) {
			return ThreadState.TIMED_WAITING;
		} else if (lowercaseText.contains("waiting") 
				
				/*
				 * Special case, where the state text was set to "IN OBJECT.WAIT()"
				 * for UI display.
				 */
				|| OBJECT_WAIT.equalsIgnoreCase(text) 
				
				/* Short state codes */
				|| text.equals("CW")
				|| text.equals("P")
				|| text.equals("S")
				) {
			return ThreadState.WAITING;
		} else if (lowercaseText.contains("terminated") || text.equals("Z")) {
			return ThreadState.TERMINATED;
		} else if (lowercaseText.contains("in_native")) {
			return ThreadState.IN_NATIVE;
		} else {
			return UNABLE_DETERMINE;
		}
	}

	/**
	 * String parameter should be exactly the same what in thread state of thread
	 * dump
	 */
	public static ThreadState strictFromString(String text) {
				
		// No short codes, IN_NATIVE or THREAD_BLOCKED here. "_thread_blocked" maps to BLOCKED, and
		// TIMED_WAITING is tested before WAITING.
		if(!StringUtil.isValid(text)) return null;
		
		if (text.contains("NEW") || text.contains("new")) {
			return ThreadState.NEW;
		} else if (text.contains("RUNNABLE") || text.contains("runnable")) {
			return ThreadState.RUNNABLE;
		} else if (text.contains("BLOCKED") || text.contains("blocked")) {
			return ThreadState.BLOCKED;
		} else if (text.contains("TIMED_WAITING") || text.contains("timed_waiting")) {
			return ThreadState.TIMED_WAITING;
		} else if (text.contains("WAITING") || text.contains("waiting")) {
			return ThreadState.WAITING;
		} else if (text.contains("TERMINATED") || text.contains("terminated")) {
			return ThreadState.TERMINATED;
		} else {
			return UNABLE_DETERMINE;
		}
	}
	
	public String getPanel() {
		return panel;
	}
	
	public String getFaIcon() {
		return faIcon;
	}
	
	public String getLinkColor() {
		return linkColor;
	}
	
	public String getBgColor() {
		return bgColor;
	}
	
	public String newBgColor() {
		return newBgColor;
	}

	public boolean isForcedDumpState() {
		return isForcedDumpState;
	}
	
}
