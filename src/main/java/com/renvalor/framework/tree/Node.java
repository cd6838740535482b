/*
 * Holds one entity and a mutable list of child nodes, forming a tree or a graph with cycles. A
 * static counter gives each node an id at construction. contains searches the node and all nodes
 * below it, with an identity map guarding against cycles.
 */
package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of a tree (or graph) holding an entity and its child nodes. Every node gets a unique id
 * when created, by which a view can ask for it again.
 */
public class Node<T> {

	/**
	 * Shared by all nodes, so ids start at 1 and are unique within one JVM run; they start again
	 * after a restart.
	 */
	private static final AtomicInteger s_ids = new AtomicInteger();

	private final Integer id = s_ids.incrementAndGet();
	private T entity;
	/**
	 * May be null when passed to a constructor or to setChildNodes; getChildNodes replaces null
	 * with an empty list.
	 */
	private List<Node<T>> childNodes;

	public Node(T entity) {
		this(entity, new ArrayList<>());
	}

	/**
	 * The given list is kept, not copied, so later changes to it change this node's children.
	 */
	public Node(T entity, List<Node<T>> childNodes) {
		this.entity = entity;
		this.childNodes = childNodes;
	}

	public Integer getId() {
		return id;
	}

	public T getEntity() {
		return entity;
	}

	/** The child nodes; never null. */
	public List<Node<T>> getChildNodes() {
		if (childNodes == null) {
			childNodes = new ArrayList<>();
		}
		return childNodes;
	}

	public void setChildNodes(List<Node<T>> childNodes) {
		this.childNodes = childNodes;
	}

	public void addChildNode(Node<T> child) {
		getChildNodes().add(child);
	}

	/** true when this node or any node below it holds the entity (equals). */
	public boolean contains(T entity) {
		return contains(entity, new IdentityHashMap<>());
	}

	private boolean contains(T e, Map<Node<T>, Boolean> visited) {
		// A node already visited on this search is treated as not containing the entity, which
		// ends cycles.
		if (visited.put(this, Boolean.TRUE) != null) {
			return false;
		}
		// A node holding null never matches, so contains(null) is false.
		if (this.entity != null && this.entity.equals(e)) {
			return true;
		}
		for (Node<T> child : getChildNodes()) {
			// The search stops at the first child whose subtree matches.
			if (child.contains(e, visited)) {
				return true;
			}
		}
		return false;
	}
}
