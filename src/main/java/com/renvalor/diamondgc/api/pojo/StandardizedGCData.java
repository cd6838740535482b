/*
 * Appends events in the order given to a final list exposed by a Lombok getter. GCEvent is not
 * imported, so it resolves to the type of this same package, not the entity.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * GC events in a collector independent form, as exported.
 */
@Getter
public class StandardizedGCData {
	private final List<GCEvent> gcEvents = new ArrayList<>();

	public void addEvent(GCEvent gcEvent) {
		gcEvents.add(gcEvent);
	}
}
