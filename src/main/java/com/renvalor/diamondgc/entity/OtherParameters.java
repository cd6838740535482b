/*
 * initialTimeStamp stays null until set; each parser shown hands this object to its GCLog through
 * setOParams.
 */
package com.renvalor.diamondgc.entity;

/**
 * Inputs given with a log besides its lines: the wall-clock time at which a log with only relative
 * timestamps started.
 */
public class OtherParameters {
	private GCEventCalendar initialTimeStamp;

	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}

	public void setInitialTimeStamp(GCEventCalendar initialTimeStamp) {
		this.initialTimeStamp = initialTimeStamp;
	}
}
