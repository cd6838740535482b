/*
 * Keeps three lists of rows and moves rows between them by id: a caller removes a row from one tab
 * and adds the returned row to another. Adding does not check whether the id is already present in
 * any tab.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack trace groups sorted by the user into good, suspicious and not yet reviewed tabs.
 */
public class EliminateConquerPanel {

	private List<ECPanelRow> goodTab = new ArrayList<>();
	private List<ECPanelRow> suspiciousTab = new ArrayList<>();
	private List<ECPanelRow> unreviewedTab = new ArrayList<>();

	public void addToGoodTab(ECPanelRow row) {
		goodTab.add(row);
	}

	public void addToSuspiciousTab(ECPanelRow row) {
		suspiciousTab.add(row);
	}

	public void addToUnreviewedTab(ECPanelRow row) {
		unreviewedTab.add(row);
	}

	public ECPanelRow removeFromGoodTab(int id) {
		return remove(goodTab, id);
	}

	public ECPanelRow removeFromSuspiciousTab(int id) {
		return remove(suspiciousTab, id);
	}

	public ECPanelRow removeFromUnreviewedTab(int id) {
		return remove(unreviewedTab, id);
	}

	/**
	 * Removes and returns the row whose stack trace group has the given id, or null if the tab
	 * holds no such row.
	 */
	private static ECPanelRow remove(List<ECPanelRow> tab, int id) {
		// Linear scan that removes only the first row with the id. A miss returns null, so a
		// caller moving a row must check the result before adding it elsewhere.
		for (int i = 0; i < tab.size(); i++) {
			if (tab.get(i).getThreads().getId() == id) {
				return tab.remove(i);
			}
		}
		return null;
	}

	/**
	 * Each getter returns the live list, so changes made through it affect the panel.
	 */
	public List<ECPanelRow> getGoodTab() {
		return goodTab;
	}

	public List<ECPanelRow> getSuspiciousTab() {
		return suspiciousTab;
	}

	public List<ECPanelRow> getUnreviewedTab() {
		return unreviewedTab;
	}
}
