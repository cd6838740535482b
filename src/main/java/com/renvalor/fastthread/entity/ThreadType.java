/*
 * Tags a thread as a PLATFORM thread or a VIRTUAL thread.
 */
package com.renvalor.fastthread.entity;

public enum ThreadType {

	PLATFORM, VIRTUAL;
	
	
}
