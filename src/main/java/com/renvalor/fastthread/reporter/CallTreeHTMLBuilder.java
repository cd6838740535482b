/*
 * Renders a call tree of Node<CallTreeLine> into nested HTML lists, each item labelled with its
 * count in parentheses and its escaped stack line. The four public entry points pick the bottom-up
 * or top-down tree of a single-dump or multi-dump result and hand it to toCallTreeContent, which
 * chooses a full or a trimmed walk. The trimmed walk shows four levels and replaces deeper content
 * with a link to the full-tree page. Single-dump links carry the dump id and global ones do not.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallTreeHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(CallTreeHTMLBuilder.class);
	public static String HELP_TEXT = "All threads stacktrace are combined in to one single tree. Learn <a href=\"https://blog.example/2018/04/27/benefits-of-call-stack-tree/\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">it's benefits</a>.";
	/**
	 * In the full tree, nodes at levels 0 to 4 get the expanded class.
	 */
	public static final int FULL_TREE_DEPTH_DEGREE = 5;

	/**
	 * Chooses which complete-tree link the trimmed walk emits.
	 */
	public enum TreeType {
		INDIVIDUAL,
		GLOBAL
	}

	/**
	 * dumpId must parse as an integer; Integer.valueOf throws NumberFormatException here, outside
	 * the catch in toCallTreeContent.
	 */
	public static StringBuilder toCallTreeBottomUpContent(AnalysisResult analysisResult, String dumpId, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(analysisResult.getCallTreeBottomUp(), Integer.valueOf(dumpId), isFullTree, TreeType.INDIVIDUAL, request);
	}
	
	public static StringBuilder toCallTreeTopDownContent(AnalysisResult analysisResult, String dumpId, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(analysisResult.getCallTreeTopDown(), Integer.valueOf(dumpId), isFullTree, TreeType.INDIVIDUAL, request);
	}
	
	public static StringBuilder toGlobalCallTreeBottomUpContent(MultiDumpAnalysisResult analysisResult, boolean isFullTree, HttpServletRequest request) {
		// -1 is passed as the dump number, and the global link never uses it.
		return toCallTreeContent(analysisResult.getCallTreeBottomUp(), -1, isFullTree, TreeType.GLOBAL, request);
	}
	
	public static StringBuilder toGlobalCallTreeTopDownContent(MultiDumpAnalysisResult analysisResult, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(analysisResult.getCallTreeTopDown(), -1, isFullTree, TreeType.GLOBAL, request);
	}
	
	/**
	 * A null root gives an empty builder. Any exception during the walk is logged and also gives
	 * an empty builder, discarding the partial HTML.
	 */
	public static StringBuilder toCallTreeContent(Node<CallTreeLine> rootNode, int dumpNumber, boolean isFullTree, TreeType treeType, HttpServletRequest request) {
		try {
			if (rootNode == null) {
				return new StringBuilder();
	 		}
	 		StringBuilder b = new StringBuilder("<ul class=\"tree-view\">");
	 			if (isFullTree) {
	 				traverseAndGetNodes(rootNode, b, 0);
	 			} else {
	 				trimmedTraverseAndGetNodes(rootNode, b, dumpNumber, 0, treeType, request);
	 			}
	 		b.append("</ul>");
	 		return b;
		} catch (Exception exp) {
			s_logger.error("Failed to build toCallTreeContent(): "+ ExceptionUtil.getDetails(exp));
		}
 		return new StringBuilder();
	}
	
	/**
	 * Returns a format string whose %d is filled with the dump number by String.format in
	 * trimmedTraverseAndGetNodes, so it must be formatted before use.
	 */
	public static String getToSeeIndividual(HttpServletRequest request) {
		 return ("To see complete tree, <a href=\"ft-full-call-tree.jsp?dumpId=%d"+ReportURL.ycParam(request)+"\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">click here.</a>");
	}
	
	public static String getToSeeGlobal(HttpServletRequest request) {
		 return ("To see complete tree, <a href=\"ft-full-call-tree.jsp?"+ReportURL.ycParam(request)+"\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">click here.</a>");
	}
	
	/**
	 * Renders levels 0 to 3, with levels 0 and 1 starting expanded. A level-3 node with children
	 * gets one link item in place of its children and returns false. Its level-2 parent then stops
	 * rendering its remaining children, while higher levels carry on. Every other node returns
	 * true.
	 */
	private static boolean trimmedTraverseAndGetNodes(Node<CallTreeLine> rootNode, StringBuilder b, int dumpNumber, int level, TreeType treeType, HttpServletRequest request) {
		if (rootNode == null) {
			return Boolean.TRUE;
		}

		if (level > 3) {
			return Boolean.TRUE;
		}
		
		CallTreeLine ctl = rootNode.getEntity();
		b.append("<li>");
		String label = "("+ctl.getCount()+") "+Beautician.escapeHTMLEntities(ctl.getStackLine());
		
		// Only a null child list marks a leaf here; an empty list still gets a toggle and an empty
		// sublist.
		if (rootNode.getChildNodes() == null) {
			b.append("<span class=\"tree-branch\">"+label+"</span></li>");
			return Boolean.TRUE;
		}

		b.append("<span class=\"tree-branch tree-branch-toggle"+(level < 2 ? " expanded" : "")+"\">"+label+"</span>");
		
		if (level == 3) {
			String more = null;
			if (treeType == TreeType.INDIVIDUAL) {
				String link = getToSeeIndividual(request);
				// With dump number 2, the link gets dumpId=2.
				more = String.format(link, dumpNumber);
			} else {
				more = getToSeeGlobal(request);
			}
			b.append("<ul class=\"tree-branch-content\">");
			b.append("<li>");
			b.append("<span class=\"tree-branch\">"+more+"</span>");
			b.append("</li>");
			b.append("</ul></li>");
			return Boolean.FALSE;
		}
		
		b.append("<ul class=\"tree-branch-content\">");
		level++;
		for (Node<CallTreeLine> n: rootNode.getChildNodes()) {
			boolean shouldContinue = trimmedTraverseAndGetNodes(n, b, dumpNumber, level, treeType, request);
			//Stop traversal once a branch has been cut off with the "see complete tree" link.
			if (!shouldContinue) {
				break;
			}
		}
		b.append("</ul></li>");
		return Boolean.TRUE;
	}

	/**
	 * Renders the whole tree recursively with no depth limit, and a null or empty child list makes
	 * a leaf. A node is marked expanded when its level is below FULL_TREE_DEPTH_DEGREE, so a
	 * level-4 node is expanded and a level-5 node is collapsed.
	 */
	private static void traverseAndGetNodes(Node<CallTreeLine> rootNode, StringBuilder b, int level) {
		if (rootNode == null) {
			return;
		}
		
		CallTreeLine ctl = rootNode.getEntity();
		b.append("<li>");
		String label = "("+ctl.getCount()+") "+Beautician.escapeHTMLEntities(ctl.getStackLine());
		if (rootNode.getChildNodes() == null || rootNode.getChildNodes().isEmpty()) {
			b.append("<span class=\"tree-branch"+(level < (FULL_TREE_DEPTH_DEGREE) ? " expanded" : "")+"\">"+label+"</span></li>");
			return;
		}
		if (rootNode.getChildNodes() != null) {
			b.append("<span class=\"tree-branch tree-branch-toggle"+(level < (FULL_TREE_DEPTH_DEGREE) ? " expanded" : "")+"\">"+label+"</span>");			
		}
		b.append("<ul class=\"tree-branch-content\">");
		level++;
		for (Node<CallTreeLine> n: rootNode.getChildNodes()) {
			traverseAndGetNodes(n, b, level);
		}
		b.append("</ul></li>");
	}
}
