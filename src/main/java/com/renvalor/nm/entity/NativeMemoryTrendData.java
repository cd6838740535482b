package com.renvalor.nm.entity;

/**
 * Both arrays are stored and handed back as the same references, so changes made by a caller show
 * through here. Nothing requires the two arrays to have equal lengths.
 */
public class NativeMemoryTrendData {

	private String[] reservedSize;
	private String[] committedSize;	
	
	public NativeMemoryTrendData() {
		super();
	}
	
	public NativeMemoryTrendData(String[] reservedSize, String[] committedSize) {
		super();
		this.reservedSize = reservedSize;
		this.committedSize = committedSize;
	}
	
	/**
	 * @return the reservedSize
	 */
	public String[] getReservedSize() {
		return reservedSize;
	}
	
	/**
	 * @param reservedSize the reservedSize to set
	 */
	public void setReservedSize(String[] reservedSize) {
		this.reservedSize = reservedSize;
	}
	
	/**
	 * @return the committedSize
	 */
	public String[] getCommittedSize() {
		return committedSize;
	}
	
	/**
	 * @param committedSize the committedSize to set
	 */
	public void setCommittedSize(String[] committedSize) {
		this.committedSize = committedSize;
	}	
	
}
