/*
 * Walks a small graph whose last edge points back to the root, as a deadlock's wait-for cycle
 * would. The walk must still end, with each node listed once. The same traverser object is reused:
 * nodeCount must run before its count getters are read. The JSON rendering is parsed back to check
 * its nesting.
 */
package com.renvalor.framework.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Depth-first walks of a blocking graph, which may hold a cycle (a deadlock).
 */
class DepthFirstTraverserTest {

	@Test
	void walksCountsAndDescribesGraph() {
		Node<String> root = new Node<>("A");
		Node<String> b = new Node<>("B");
		Node<String> c = new Node<>("C");
		Node<String> d = new Node<>("D");
		root.addChildNode(b);
		root.addChildNode(c);
		b.addChildNode(d);
		// Without cycle handling the walk A, B, D, A... would never end.
		d.addChildNode(root); // cycle back to the root

		DepthFirstTraverser<String> traverser = new DepthFirstTraverser<>();
		// Children are visited in the order they were added, B before C, and depth first, so D
		// comes before C. A is not listed again when D points back to it.
		assertEquals(Arrays.asList("A", "B", "D", "C"), traverser.traverse(root));
		assertTrue(root.contains("D"));

		// nodeCount fills the counters that the two getters read; it returns nothing that is used.
		traverser.nodeCount(root);
		assertEquals(4, traverser.getTotalNodeCount());
		assertEquals(3, traverser.getGraphNodeCount());

		assertEquals("B", traverser.firstChildNode(root).getEntity());
		// C has no children, and firstChildNode then gives null rather than throwing.
		assertNull(traverser.firstChildNode(c));

		JSONObject json = new JSONObject(traverser.traverseBuildJsonString(root));
		assertEquals("A", json.getString("name"));
		// D appears as the first child of B, which is the first child of A, mirroring the edges
		// added above.
		assertEquals("D", json.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("name"));
	}
}
