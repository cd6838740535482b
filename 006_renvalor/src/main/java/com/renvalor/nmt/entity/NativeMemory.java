package com.renvalor.nmt.entity;

import java.util.List;

/**
 * Wraps a list of NativeMemoryEvent entries, and the list starts null.
 */
public class NativeMemory {

	private List<NativeMemoryEvent> nmEvents;
	
}
