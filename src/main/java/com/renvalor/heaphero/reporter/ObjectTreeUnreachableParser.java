/*
 * Scans a parsed document once, at construction, for <div> elements whose text mentions
 * "unreachable" in any case, storing each with its first line as its summary. isRootUnreachable
 * instead checks the same word on the body's first line, reparsing it each time it is called.
 */
package com.renvalor.heaphero.reporter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Reads the unreachable parts of an object tree: the tree starts at unreachable objects when its
 * first line says so, and each &lt;div&gt; holds an unreachable sub-tree whose first line is its
 * summary.
 */
public class ObjectTreeUnreachableParser {

	private static final String UNREACHABLE = "unreachable";

	private final Document doc;
	private final List<Element> objectTrees = new ArrayList<>();
	private final List<String> summaries = new ArrayList<>();

	public ObjectTreeUnreachableParser(Document doc) {
		this.doc = doc;
		// text() includes descendants, so a div wrapping a matching div is also collected, ahead
		// of the inner one in document order.
		for (Element div : doc.select("div")) {
			if (div.text().toLowerCase().contains(UNREACHABLE)) {
				objectTrees.add(div);
				summaries.add(new ObjectTreeParser(div).getSummaryElement());
			}
		}
	}

	public boolean isRootUnreachable() {
		String summary = new ObjectTreeParser(doc.body()).getSummaryElement();
		return summary != null && summary.toLowerCase().contains(UNREACHABLE);
	}

	public boolean isChildUnreachable() {
		return !objectTrees.isEmpty();
	}

	public List<String> summaries() {
		return summaries;
	}

	public List<Element> objectTrees() {
		return objectTrees;
	}
}
