package com.renvalor.nm.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the list of NativeMemoryEvent entries, one per summary snapshot, in input order.
 */
public class NativeMemory {

	private List<NativeMemoryEvent> nmEvents = new ArrayList<>();

	public void addNativeMemoryEvent(NativeMemoryEvent event) {
		nmEvents.add(event);
	}

	public List<NativeMemoryEvent> getNmEvents() {
		return nmEvents;
	}
	
}
