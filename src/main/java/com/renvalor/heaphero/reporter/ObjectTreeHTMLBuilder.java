/*
 * Renders the roots that keep unfinalized objects alive as an HTML list: each root becomes an item
 * with its name and numbers, followed by the reference tree HelperUtil builds for it, capped at
 * MAX_NODES and keyed on each node's retained memory. The private append then walks that tree
 * recursively into nested lists.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.superpower.objectfinalization.ObjectWaitingForFinalization;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.util.HelperUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree of objects waiting for finalization, as nested lists.
 */
public class ObjectTreeHTMLBuilder extends BaseHTMLBuilder {

	private static final int MAX_NODES = 50;

	public ObjectTreeHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	public String buildFinalizationObjectTree() {
		StringBuilder builder = new StringBuilder("<ul>");
		HelperUtil helper = new HelperUtil(hs, generator);
		// With no roots the result is just an empty outer list, "<ul></ul>".
		for (ObjTreeNode.GCRoot root : hs.unfinalizedObjRoots) {
			builder.append("<li>").append(root.getNameAndNums(hs.heap, generator.f));
			List<ObjectWaitingForFinalization> tree = helper.getReferenceTree(root, new ArrayList<>(), node -> node.retainedMem, MAX_NODES);
			append(builder, tree);
			builder.append("</li>");
		}
		return builder.append("</ul>").toString();
	}

	private static void append(StringBuilder builder, List<ObjectWaitingForFinalization> nodes) {
		// Leaves add no empty <ul>, so a node without references ends with its name alone.
		if (nodes.isEmpty()) {
			return;
		}
		builder.append("<ul>");
		for (ObjectWaitingForFinalization node : nodes) {
			builder.append("<li>").append(node.getName());
			append(builder, node.getReferences());
			builder.append("</li>");
		}
		builder.append("</ul>");
	}
}
