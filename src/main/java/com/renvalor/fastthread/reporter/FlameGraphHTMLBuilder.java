/*
 * Turns a call tree into nested flame-graph text in which each node becomes
 * "{"value":count,"name":line,"children":[...]". The recursion leaves every node's object open,
 * and whoever called it closes it: the loop closes each child, and toCallTreeContent closes the
 * root. The depth limit depends on the browser: 450 for Edge, or when detection fails, and 1000
 * otherwise. Only under the 450 limit does a cut-off node show the incomplete-stack-trace text
 * instead of its own line.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.util.BrowserType;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlameGraphHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(FlameGraphHTMLBuilder.class);
	public static final int MIN_TRAVERSAL_LENGTH = 450;
	public static final int MAX_TRAVERSAL_LENGTH = 1000;
	public static String HELP_TEXT = "All threads stack trace is combined in to one single flame graph. See <a href=\"https://docs.example/2018/12/07/benefits-of-a-flame-graph/\" class=\"hyperlink font-underline font-semibold\" target=\"_blank\">it's benefits</a>.";
	public static final String INCOMPLETE_STACK_TRACE = "Incomplete Stack Trace. This section of the flamegraph displays a truncated version of the stack trace for improved performance and visualization. To view the complete stack trace details use the search panel.";
	/**
	 * A ready-made value/name pair with a count of "1". It replaces a node's real text where the
	 * tree is cut off.
	 */
	public static final String INCOMPLETE_STACK_TRACE_JSON = "\"value\":\"1\",\"name\":\"" + INCOMPLETE_STACK_TRACE + "\",";

	public static String toCallTreeContent(Node<CallTreeLine> rootNode,HttpServletRequest request) {
        try {
            if(rootNode==null) {
                return "";
            }
            // An empty string comes back for a null root or for any exception during the walk.
            int maximumTraversal = flameGraphraversel(request);
            StringBuilder builder = new StringBuilder("");
            traverseAndGetNodes(rootNode,  builder, -1, maximumTraversal);
            // Closes the root object, which traverseAndGetNodes leaves open.
            builder.append("}");
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build toCallTreeContent(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    public static <T> int getLastIndex(List<T> list) {
        return list.size() - 1;
    }

    private static <T> boolean traverseAndGetNodes(Node<CallTreeLine> rootNode,
            StringBuilder builder, int depth, int traversel) {
        CallTreeLine callTreeLine = rootNode.getEntity();
        String callTreeString  = new StringBuilder().append("\"value\":\"").append(callTreeLine.getCount()).append('"')
                .append(",\"name\":").append('"').append(callTreeLine.getStackLine().replace("\"", "").replace("\\","") ).append('"').append(",").toString();
        // The depth grows once for each level here and once more for each child visited in the
        // loop below. The budget therefore runs out sooner in wide trees: the root goes from -1 to
        // 0, its first child receives 1 and becomes 2, and the second child receives 2 and becomes
        // 3.
        if (rootNode.getChildNodes() == null || ++depth > traversel) {
            // Leaves and nodes past the limit both get an empty children array. Past the limit,
            // the node's own text is swapped for the truncation notice only when the limit is the
            // 450 one.
            if(traversel == MIN_TRAVERSAL_LENGTH && depth > traversel) {
            builder.append("{"+INCOMPLETE_STACK_TRACE_JSON);
            } else {
                builder.append("{"+callTreeString);
            }
            builder.append("\"children\": [ ]");
              return Boolean.TRUE;
        }
        if (rootNode.getChildNodes() != null) {
            builder.append("{"+callTreeString);
            builder.append("\"children\": [ ");
        }
        for (Node<CallTreeLine> childNode : rootNode.getChildNodes()) {
            depth++;
            boolean continueLooping = traverseAndGetNodes(childNode, builder, depth, traversel);
            builder.append("}");
            // A comma follows every child except the one whose indexOf position equals the last
            // index.
            int lastChildIndex = getLastIndex(rootNode.getChildNodes());
            int childIndex = rootNode.getChildNodes().indexOf(childNode);
            if (childIndex!=lastChildIndex) {
                builder.append(",");
            }
            if (!continueLooping) {
                break;
            }
        }
        if (rootNode.getChildNodes() != null) {
            builder.append("]");
        }
        return Boolean.TRUE;
    }

	/**
	 * Any browser other than Edge gets the deeper limit; a failure while reading the user agent
	 * falls back to the shallower one.
	 */
	public static int flameGraphraversel(HttpServletRequest request) {
        try {
            String userAgent = BrowserType.UserAgent(request);
            BrowserType.Browser browser = BrowserType.getBrowser(userAgent);
         
            if (browser != BrowserType.Browser.EDGE) {
                return MAX_TRAVERSAL_LENGTH;
            } else {
                return MIN_TRAVERSAL_LENGTH;
            }
        } catch (Exception e) {
            s_logger.error("Failed to build flameGraphraversel(): " + ExceptionUtil.getDetails(e));
            return MIN_TRAVERSAL_LENGTH;
        }
	}
}
