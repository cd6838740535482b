/*
 * Plain holder that HeapStats fills when it groups wasteful objects. aggrParent is the nearest
 * node of the reference chain, and its parents lead up to the node for the GC root.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.List;

/**
 * Wasteful objects reached along the same reference chain: the node they hang from, other
 * clusters reached the same way, a summary line and the rows of data behind it.
 */
public class FinalObjCluster {

	public ObjTreeNode aggrParent;
	public List<FinalObjCluster> matchingClusters;
	public String summary;
	public List<String[]> table;
}
