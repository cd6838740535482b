/*
 * Data holder whose public fields are written directly. The constructor fills the seven display
 * fields, while the child list and the two unreachable flags start as null and false and are set
 * afterwards.
 */
package com.renvalor.heaphero.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One reference chain of the performance report: the object type it leads to, its size and
 * share, the problem text, the object tree (its first node and its lines) and the rows of data
 * behind it; unreachable chains carry their child chains.
 */
public class ReferenceChain {

	public String objectType;
	public String problemText;
	public String referenceTreeFirstNode;
	public List<String> referenceTree;
	public String size;
	public String percentage;
	public List<String[]> actualData;
	public List<ReferenceChain> childRefChains;
	public boolean isRootUnreachable;
	public boolean isChildUnreachable;

	public ReferenceChain(String objectType, String problemText, String referenceTreeFirstNode, List<String> referenceTree,
			String size, String percentage, List<String[]> actualData) {
		this.objectType = objectType;
		this.problemText = problemText;
		this.referenceTreeFirstNode = referenceTreeFirstNode;
		this.referenceTree = referenceTree;
		this.size = size;
		this.percentage = percentage;
		this.actualData = actualData;
	}

	/**
	 * The child list is created on the first add, so it stays null for a chain that never gets a
	 * child; readers must check for null, not only for emptiness.
	 */
	public void addChildRefChain(ReferenceChain child) {
		if (childRefChains == null) {
			childRefChains = new ArrayList<>();
		}
		childRefChains.add(child);
	}
}
