/*
 * Mutable holder of four graph URLs as text, with Lombok accessors.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * URLs of the graph images of the API response.
 */
@Getter
@Setter
public class Graphs {
	private String heapAfterGCGraph;
	private String heapBeforeGCGraph;
	private String gcDurationGraph;
	private String gcPauseDurationGCGraph;
}
