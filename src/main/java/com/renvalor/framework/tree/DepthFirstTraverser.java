/*
 * Walks the nodes reachable from a root in pre-order, using identity maps so that a node reached
 * twice, as in a cycle, is handled once. traverse collects entities, traverseBuildJsonString nests
 * them as JSON, and nodeCount fills two counters that the getters then read. The counters are
 * instance state, so nodeCount must run before the getters, and one instance should not be counted
 * from two threads at once.
 */
package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks a tree of {@link Node}s depth first (pre-order). A node reached again (graphs of blocked
 * threads may have cycles) is not walked twice.
 */
public class DepthFirstTraverser<T> {

	/**
	 * Hold the results of the last nodeCount call; both are 0 before any call.
	 */
	private int totalNodeCount;
	private int graphNodeCount;

	/** The entities of the node and all nodes below it, parents before children. */
	public List<T> traverse(Node<T> node) {
		List<T> entities = new ArrayList<>();
		traverse(node, entities, new IdentityHashMap<>());
		return entities;
	}

	private void traverse(Node<T> node, List<T> entities, Map<Node<T>, Boolean> visited) {
		// put returns the previous mapping, so a non-null result means the node was already
		// visited and is skipped.
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		entities.add(node.getEntity());
		// Children are walked in list order. A root A with children B (child D) and C yields A, B,
		// D, C.
		for (Node<T> child : node.getChildNodes()) {
			traverse(child, entities, visited);
		}
	}

	/**
	 * Counts the nodes below and including the given one: getTotalNodeCount() gives every node,
	 * getGraphNodeCount() the nodes that have children (the ones drawn as blocking others).
	 */
	public void nodeCount(Node<T> node) {
		// Both counters are reset so that repeated calls do not add up.
		totalNodeCount = 0;
		graphNodeCount = 0;
		count(node, new IdentityHashMap<>());
	}

	private void count(Node<T> node, Map<Node<T>, Boolean> visited) {
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return;
		}
		totalNodeCount++;
		// Leaves count only toward the total. For a chain A to B to C, the total is 3 and the
		// graph count is 2.
		if (!node.getChildNodes().isEmpty()) {
			graphNodeCount++;
		}
		for (Node<T> child : node.getChildNodes()) {
			count(child, visited);
		}
	}

	public int getTotalNodeCount() {
		return totalNodeCount;
	}

	public int getGraphNodeCount() {
		return graphNodeCount;
	}

	/** The first child of the node; null when it has none. */
	public Node<T> firstChildNode(Node<T> node) {
		// getChildNodes never returns null, so only an empty list needs checking.
		if (node == null || node.getChildNodes().isEmpty()) {
			return null;
		}
		return node.getChildNodes().get(0);
	}

	/**
	 * The tree as nested JSON: {"id":..,"name":..,"children":[...]}, the name being the entity's
	 * text (a thread's display name).
	 */
	public String traverseBuildJsonString(Node<T> node) {
		JSONObject json = toJson(node, new IdentityHashMap<>());
		// A null root gives an empty string, not JSON.
		return json == null ? "" : json.toString();
	}

	private JSONObject toJson(Node<T> node, Map<Node<T>, Boolean> visited) {
		// A node reached a second time is left out, so a shared node appears once, under the first
		// parent that reached it.
		if (node == null || visited.put(node, Boolean.TRUE) != null) {
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("id", node.getId());
		// String.valueOf writes a null entity as "null".
		json.put("name", String.valueOf(node.getEntity()));
		JSONArray children = new JSONArray();
		for (Node<T> child : node.getChildNodes()) {
			JSONObject c = toJson(child, visited);
			if (c != null) {
				children.put(c);
			}
		}
		json.put("children", children);
		return json;
	}
}
