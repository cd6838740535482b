/*
 * Collects buckets in the order they are added. The list is final and handed out by the Lombok
 * getter, so it is never null.
 */
package com.renvalor.diamondgc.api.pojo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The GC duration histogram of the API response.
 */
@Getter
public class GCDurationSummary {
	private final List<Group> groups = new ArrayList<>();

	public void addGroup(Group group) {
		groups.add(group);
	}
}
