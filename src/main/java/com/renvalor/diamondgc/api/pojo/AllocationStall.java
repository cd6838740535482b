/*
 * Holds the total, average, standard deviation, minimum and maximum stall times as preformatted
 * strings, with Lombok-generated accessors.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * Allocation stall times of the API response (ZGC), formatted as text.
 */
@Getter
@Setter
public class AllocationStall {
	private String totalTime;
	private String avgTime;
	private String stdDevTime;
	private String minTime;
	private String maxTime;
}
