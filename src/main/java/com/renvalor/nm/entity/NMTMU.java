package com.renvalor.nm.entity;

/**
 * Adds the tracking overhead size to the MU counters.
 */
public class NMTMU extends MU {
	
	private long trackingOverheadSize;

	public long getTrackingOverheadSize() {
		return trackingOverheadSize;
	}

	public void setTrackingOverheadSize(long trackingOverheadSize) {
		this.trackingOverheadSize = trackingOverheadSize;
	}
	
	

}
