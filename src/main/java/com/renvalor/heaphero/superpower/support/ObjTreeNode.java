/*
 * Builds a tree of object groups from the root downwards: each node registers itself with its
 * parent when constructed, and child-to-root walks follow the parent links. A GCRoot subclass
 * forms the top and is the only kind of node that answers the GC root itself.
 */
package com.renvalor.heaphero.superpower.support;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.report.ReportFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an object tree: a group of objects reached the same way, their count and retained
 * memory, and the nodes below it.
 */
public class ObjTreeNode {

	public final String name;
	public final int numObjects;
	public final long retainedMem;
	public final ObjTreeNode parent;
	private final List<ObjTreeNode> children = new ArrayList<>();

	/**
	 * The parent must already exist, because this constructor appends the new node to the parent's
	 * children, so a tree can only be built top-down.
	 */
	public ObjTreeNode(String name, int numObjects, long retainedMem, ObjTreeNode parent) {
		this.name = name;
		this.numObjects = numObjects;
		this.retainedMem = retainedMem;
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/**
	 * Returns a new array on each call, so callers cannot change the child list through it.
	 */
	public ObjTreeNode[] getChildren() {
		return children.toArray(new ObjTreeNode[0]);
	}

	public String getNameAndNums(Heap heap, ReportFormatter fmt) {
		// For example, a node "char[]" with 12 objects gives "char[] (12 objects, " followed by
		// whatever fmt.percentText makes of its retained memory and ")".
		return name + " (" + numObjects + " objects, " + fmt.percentText(retainedMem) + ")";
	}

	/**
	 * The GC root this node hangs from, if it is known.
	 */
	public HeapGCRoot getGCRoot() {
		// Asks each ancestor in turn until a GCRoot node answers; a plain node with no parent ends
		// the walk with null.
		return parent == null ? null : parent.getGCRoot();
	}

	/**
	 * The names from this node up to the root.
	 */
	public List<String> getReverseChain(Heap heap, ReportFormatter fmt) {
		// The first entry is this node and the last is the topmost ancestor, so a chain of leaf,
		// middle and root reads in that order.
		List<String> chain = new ArrayList<>();
		for (ObjTreeNode node = this; node != null; node = node.parent) {
			chain.add(node.getNameAndNums(heap, fmt));
		}
		return chain;
	}

	/**
	 * The root node of a tree.
	 */
	public static class GCRoot extends ObjTreeNode {

		private final HeapGCRoot root;

		public GCRoot(String name, int numObjects, long retainedMem, HeapGCRoot root) {
			super(name, numObjects, retainedMem, null);
			this.root = root;
		}

		@Override
		public HeapGCRoot getGCRoot() {
			return root;
		}

		public long getRetainedMemForAllGens() {
			return retainedMem;
		}
	}
}
