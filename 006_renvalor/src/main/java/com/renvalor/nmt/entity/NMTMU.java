package com.renvalor.nmt.entity;

/**
 * Holds only a tracking overhead size and does not extend MU.
 */
public class NMTMU {
	
	private long trackingOverheadSize;

	public long getTrackingOverheadSize() {
		return trackingOverheadSize;
	}

	public void setTrackingOverheadSize(long trackingOverheadSize) {
		this.trackingOverheadSize = trackingOverheadSize;
	}
	
	

}
