/*
 * Models one collection parsed from a log: its timestamp, duration, type and subtype, an ordered
 * list of cause names, per-region before/after/capacity sizes in KB and an optional per-phase
 * detail. Parsers fill it through setters, and the static checks then decide whether the event is
 * kept. Most getters pass through to the nested calendar, size or detail objects and return null
 * when those are absent. getRelcaimedBytes derives the freed heap from the overall region.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.z.ZDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One garbage collection as read from the log: when it ran, how long it took, what caused it and
 * the sizes (KB) of each memory region before and after it.
 */
public class GCEvent {
	private GCEventCalendar gcEventWhen;
	private GCTime gcTime;
	private GCEventType gcEventType;
	private GCEventSubType gcEventSubType;
	/**
	 * Newest cause first. It is null until a cause is set, and it holds no duplicates when filled
	 * only through setGCCauseType.
	 */
	private List<String> gcCauseTypes;

	private EventHeapSize overallSize;
	private EventHeapSize youngGenSize;
	private EventHeapSize oldGenSize;
	private EventHeapSize metaSpaceSize;
	private EventHeapSize permGenSize;
	private EventHeapSize humongousSize;
	private UCCR metaSpaceUCCR;
	private UCCR classSpaceUCCR;

	private Long createdObjectsSize;
	private Long promotedObjectsSize;

	/**
	 * Either null, a ZDetail or another subclass; getZDetail and getOrCreateZDetail depend on its
	 * runtime class.
	 */
	private GCEventDetail gcEventDetail;

	/**
	 * Valid when it carries a time and at least a duration or an overall size.
	 */
	public static boolean isValidEvent(GCEvent gcEvent) {
		// Requires a timestamp; the type may still be null.
		return gcEvent != null && gcEvent.getGcEventWhen() != null && (gcEvent.getGcTime() != null || gcEvent.getOverallSize() != null);
	}

	/**
	 * A G1 event is kept when its type is known and it has a duration or an overall size.
	 */
	public static boolean isG1GCEventValid(GCEvent gcEvent) {
		// Unlike isValidEvent, the timestamp may be missing, but the type must be set.
		return gcEvent != null && gcEvent.getGcEventType() != null && (gcEvent.getGcTime() != null || gcEvent.getOverallSize() != null);
	}

	public Calendar getWhen() {
		// Null when no calendar was set, so callers must check before using the Calendar.
		return gcEventWhen != null ? gcEventWhen.getWhen() : null;
	}

	public void setWhen(GCEventCalendar when) {
		this.gcEventWhen = when;
	}

	public GCEventCalendar getGcEventWhen() {
		return gcEventWhen;
	}

	public void setGcEventWhen(GCEventCalendar gcEventWhen) {
		this.gcEventWhen = gcEventWhen;
	}

	public GCEventDateFormat getWhenFormat() {
		return gcEventWhen != null ? gcEventWhen.getDateFormat() : null;
	}

	public boolean isWhenAbsolute() {
		// Returns false, not an error, when the event has no calendar.
		return getWhenFormat() == GCEventDateFormat.ABSOLUTE;
	}

	public String getTimeZoneStr() {
		return gcEventWhen != null ? gcEventWhen.getTimeZoneStr() : null;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}

	public GCEventType getGcEventType() {
		return gcEventType;
	}

	public void setGcEventType(GCEventType gcEventType) {
		this.gcEventType = gcEventType;
	}

	/**
	 * Alias of getGcEventType and setGcEventType over the same field.
	 */
	public GCEventType getGcType() {
		return gcEventType;
	}

	public void setGcType(GCEventType gcType) {
		this.gcEventType = gcType;
	}

	public GCEventSubType getGCEventSubType() {
		return gcEventSubType;
	}

	public void setGCEventSubType(GCEventSubType gcEventSubType) {
		this.gcEventSubType = gcEventSubType;
	}

	/**
	 * Adds the cause's name, ahead of any cause recorded for the event before.
	 */
	public void setGCCauseType(GCCauseType gcCauseType) {
		if (gcCauseType == null) {
			return;
		}
		if (gcCauseTypes == null) {
			gcCauseTypes = new ArrayList<>();
		}
		// Removing the name first keeps it unique, so setting an existing cause moves it to the
		// front: [A, B] followed by setting B gives [B, A].
		gcCauseTypes.remove(gcCauseType.name());
		gcCauseTypes.add(0, gcCauseType.name());
	}

	/**
	 * Replaces the list as given, without the de-duplication that setGCCauseType applies; later
	 * setGCCauseType calls modify this list.
	 */
	public void setGCCauseTypes(List<String> gcCauseTypes) {
		this.gcCauseTypes = gcCauseTypes;
	}

	public List<String> getGCCauseTypes() {
		return gcCauseTypes;
	}

	public String getFirstGCCauseType() {
		// Index 0 is the most recently set cause.
		return gcCauseTypes == null || gcCauseTypes.isEmpty() ? null : gcCauseTypes.get(0);
	}

	/**
	 * The display text of the first cause, or the raw cause text when it is no known type.
	 */
	public String getFirstGCCauseTypeDisplayText() {
		String first = getFirstGCCauseType();
		if (first == null) {
			return null;
		}
		GCCauseType type = GCCauseType.lineantValueOf(first);
		// When lineantValueOf finds no type, the stored text is returned unchanged.
		return type != null ? type.getDisplayText() : first;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}

	public EventHeapSize getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(EventHeapSize youngGenSize) {
		this.youngGenSize = youngGenSize;
	}

	public EventHeapSize getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(EventHeapSize oldGenSize) {
		this.oldGenSize = oldGenSize;
	}

	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public EventHeapSize getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(EventHeapSize permGenSize) {
		this.permGenSize = permGenSize;
	}

	public EventHeapSize getHumongousSize() {
		return humongousSize;
	}

	public void setHumongousSize(EventHeapSize humongousSize) {
		this.humongousSize = humongousSize;
	}

	public UCCR getMetaSpaceUCCR() {
		return metaSpaceUCCR;
	}

	public void setMetaSpaceUCCR(UCCR metaSpaceUCCR) {
		this.metaSpaceUCCR = metaSpaceUCCR;
	}

	public UCCR getClassSpaceUCCR() {
		return classSpaceUCCR;
	}

	public void setClassSpaceUCCR(UCCR classSpaceUCCR) {
		this.classSpaceUCCR = classSpaceUCCR;
	}

	/**
	 * Heap freed by this event (KB): overall size before minus after, 0 when either is unknown.
	 */
	public long getRelcaimedBytes() {
		// Either figure missing counts as nothing freed rather than an error.
		if (overallSize == null || overallSize.getStartHeapSize() == null || overallSize.getEndHeapSize() == null) {
			return 0;
		}
		// E.g. 1000K before and 400K after gives 600; if the after figure exceeds the before
		// figure, the result is negative.
		return overallSize.getStartHeapSize() - overallSize.getEndHeapSize();
	}

	public Long getCreatedObjectsSize() {
		return createdObjectsSize;
	}

	public void setCreatedObjectsSize(Long createdObjectsSize) {
		this.createdObjectsSize = createdObjectsSize;
	}

	public Long getPromotedObjectsSize() {
		return promotedObjectsSize;
	}

	public void setPromotedObjectsSize(Long promotedObjectsSize) {
		this.promotedObjectsSize = promotedObjectsSize;
	}

	public GCEventDetail getGCEventDetail() {
		return gcEventDetail;
	}

	public void setGCEventDetail(GCEventDetail gcEventDetail) {
		this.gcEventDetail = gcEventDetail;
	}

	public ZDetail getZDetail() {
		// Null both when no detail is set and when the detail is of another subclass.
		return gcEventDetail instanceof ZDetail ? (ZDetail) gcEventDetail : null;
	}

	public ZDetail getOrCreateZDetail() {
		// A detail of another subclass is replaced and lost, so call this only on events that
		// should carry a ZDetail.
		if (!(gcEventDetail instanceof ZDetail)) {
			gcEventDetail = new ZDetail();
		}
		return (ZDetail) gcEventDetail;
	}

	@Override
	public String toString() {
		// Missing parts print as null.
		return "GCEvent[" + gcEventWhen + ", " + gcEventType + ", " + gcEventSubType + ", " + gcTime + ", " + overallSize + "]";
	}
}
