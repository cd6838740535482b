/*
 * Collects the actions for one host in a sorted set.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Set;
import java.util.TreeSet;

/**
 * The actions taken for one host (m3-action-history.txt holds it as JSON).
 */
public class M3ActionsHistory {

	private Set<M3Action> actions;

	public Set<M3Action> getActions() {
		return actions;
	}

	/**
	 * Creates the TreeSet on the first add, so getActions returns null before that; ordering and
	 * duplicate removal both use M3Action.compareTo.
	 */
	public void addAction(M3Action action) {
		if (actions == null) {
			actions = new TreeSet<>();
		}
		actions.add(action);
	}

	/**
	 * newActions must not be null.
	 */
	public void addActions(Set<M3Action> newActions) {
		for (M3Action action : newActions) {
			addAction(action);
		}
	}
}
