/*
 * Splits the whole text of a markup element into trimmed, non-blank lines, keeping their order;
 * the first of them serves as the summary.
 */
package com.renvalor.heaphero.reporter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads an object tree (a printed reference chain, as markup or text): its first node is the
 * summary, every non-blank line is a node of the tree.
 */
public class ObjectTreeParser {

	private final List<String> objectTree = new ArrayList<>();

	public ObjectTreeParser(String objectTree) {
		// A null string becomes a null element, so the parser stays empty and getSummaryElement
		// returns null.
		this(objectTree == null ? null : Jsoup.parse(objectTree).body());
	}

	public ObjectTreeParser(Element objectTree) {
		if (objectTree == null) {
			return;
		}
		// wholeText keeps the line breaks that text() would fold into spaces.
		for (String line : objectTree.wholeText().split("\n")) {
			if (!line.trim().isEmpty()) {
				this.objectTree.add(line.trim());
			}
		}
	}

	public String getSummaryElement() {
		return objectTree.isEmpty() ? null : objectTree.get(0);
	}

	public List<String> getObjectTree() {
		return objectTree;
	}
}
