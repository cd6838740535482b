/*
 * Merges the stack traces of a dump's threads into one prefix tree under a synthetic "root" node,
 * where each node holds one filtered frame and a count of the traces that passed through it.
 * buildCallTree passes each thread's lines, chosen by the subclass's getStackLines, to
 * addNewStackTrace. That method walks down matching children and, where the path diverges, grafts
 * on a fresh chain built by buildCallTreeBranch. convertToCallTreeLine decides which lines become
 * nodes, and it reads isForcedThreadDump, which is set per dump before any line is converted.
 * After all threads are added, sortCallTree orders the siblings at each level and fills in the
 * root count.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.entity.AComparableObject;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CallTreeBuilder {
    protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);
    public static final String ROOT_NODE = "root";
    /**
     * Instance state read by convertToCallTreeLine, so it must hold the current dump's flag before
     * any stack line is converted.
     */
    public boolean isForcedThreadDump = Boolean.FALSE;

    public Node<CallTreeLine> buildCallTree(ThreadDump threadDump) {
        try {
            List<FThread> threads = threadDump.getThreads();
            if (threads == null) {
                return null;
            }
            // Set before the loop because every conversion below decides from it whether lock
            // lines are kept.
            isForcedThreadDump = threadDump.isForcedThreadDump();
            CallTreeLine rootCallTreeLine = new CallTreeLine(ROOT_NODE);
            Node<CallTreeLine> root = new Node<>(rootCallTreeLine, null);
            for (FThread fThread : threads) {
                try {
                    StackTrace stackTrace = fThread.getStackTrace();
                    // Threads without lines add no node and do not count toward the root total.
                    if (stackTrace == null || stackTrace.getStackLines().size() == 0) {
                        // completely ignore
                    } else {
                        addNewStackTrace(root, getStackLines(stackTrace), 0);
                    }
                } catch (Exception e) {
                    // A failure in one thread is only logged, so the remaining threads still go
                    // into the tree.
                    s_logger.error("Failed to build Call Tree for the thread" + ExceptionUtil.getDetails(e));
                }

            }
            sortCallTree(root);
            return root;
        } catch (Throwable e) {
            // Any Throwable gives null, the same result as a dump with no thread list.
            s_logger.error("Failed to build call Tree: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    protected abstract List<String> getStackLines(StackTrace stackTrace);

    /**
     * count is the index in stackLines of the next frame to place under root. Example: root has
     * child A (count 1) with child B, and the new trace is [A, C]. At index 0, A matches and rises
     * to 2, and the recursion runs under A at index 1. C matches no child, so a new C node with
     * count 1 is added under A.
     */
    protected void addNewStackTrace(Node<CallTreeLine> root, List<String> stackLines, int count) {
        try {
            // subList is a view from count onward; an empty view means the whole trace has been
            // placed.
            List<String> childStackLines = stackLines.subList(count, stackLines.size());
            if (childStackLines.size() == 0) {
                return;
            }
            // get all children
            List<Node<CallTreeLine>> children = root.getChildNodes();
            // if we do not have any previous children
            if (children == null) {
                // With no children, the rest of the trace becomes one new chain whose nodes each
                // start at count 1.
                Node<CallTreeLine> newChild = buildCallTreeBranch(childStackLines);
                if (newChild != null) {
                    root.addChildNode(newChild);
                }
            }
            // at this point we do have some old children, check if we match any old ones
            else {
                // Advanced before the first-line check, so a filtered frame is stepped over rather
                // than retried forever.
                count++;
                String firstLine = convertToCallTreeLine(childStackLines.get(0));
                if (firstLine == null) {
                    // A filtered frame is skipped by retrying at the same node with the next
                    // index, so dropped lines never create a tree level.
                    addNewStackTrace(root, stackLines, count);
                } else {
                    for (Node<CallTreeLine> childNode : children) {
                        // are we matching?
                        if (childNode.getEntity().getStackLine().equals(firstLine)) {
                            // Only the first child whose text equals the frame is used; its count
                            // rises and the rest of the trace continues under it.
                            childNode.getEntity().incrementCount();
                            addNewStackTrace(childNode, stackLines, count);
                            return;
                        }
                    }
                    // at this point, no children were found, let's add it manually here
                    Node<CallTreeLine> newChild = buildCallTreeBranch(childStackLines);
                    // buildCallTreeBranch returns null when every remaining line is filtered out.
                    if (newChild != null) {
                        root.addChildNode(newChild);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to add Call Tree Line" + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds a single chain from the lines, with each kept line the child of the previous one and
     * each count 1. It returns the topmost node, or null when convertToCallTreeLine rejects every
     * line.
     */
    protected Node<CallTreeLine> buildCallTreeBranch(List<String> stackLines) {
        Node<CallTreeLine> root = null;
        Node<CallTreeLine> parent = null;
        for (String stackLine : stackLines) {
            String callTreeLineString = convertToCallTreeLine(stackLine);
            if (callTreeLineString == null) {
                continue;
            }
            if (root == null) {
                root = new Node<>(new CallTreeLine(callTreeLineString, 1));
                parent = root;
                continue;
            }
            Node<CallTreeLine> childNode = new Node<>(new CallTreeLine(callTreeLineString, 1));
            parent.addChildNode(childNode);
            parent = childNode;
        }
        return root;
    }

    /**
     * Returns the trimmed text left after ParserUtil.removeAt, which is the key addNewStackTrace
     * compares. It returns null for blank lines, lines containing "None", " synchronizers" or "end
     * of trace", the text "null", thread-state lines, virtual thread ids, and lock lines unless
     * the dump is forced.
     */
    protected String convertToCallTreeLine(String stackLine) {
        if (!StringUtil.isValid(stackLine)) {
            return null;
        }
        String callTreeLine = ParserUtil.removeAt(stackLine);
        callTreeLine = callTreeLine.trim();
        if (callTreeLine.contains("None")) {
            return null;
        }
        if (callTreeLine.equals("null")) {
            return null;
        }
        if (callTreeLine.contains(" synchronizers")) {
            return null;
        }
        if (callTreeLine.contains("end of trace")) {
            return null;
        }
        // Tests the original line, not the trimmed text.
        if (isValidThreadState(stackLine)) {
            return null;
        }
        // locks like - 0x000000070db82ff0 (a java.util.ArrayList)
        // can cause SPAM records when threads are waiting for locks. So do not return them
        if(!isForcedThreadDump && ParserUtil.isLockPresent(callTreeLine)){
            return null;
        }
        if (StackTrace.isVirtualThreadIdPresent(callTreeLine)) {
            return null;
        }
        return callTreeLine;
    }

    /**
     * Recursively removes the nodes whose line is a thread state line
     */
    protected void removeThreadStates(Node<CallTreeLine> root) {
        if (root == null) {
            return;
        }
        List<Node<CallTreeLine>> firstLevelChildren = root.getChildNodes();
        if (firstLevelChildren == null) {
            return;
        }
        // Removal goes through the iterator, which lets the list be changed during the loop; a
        // removed node takes its whole subtree with it.
        Iterator<Node<CallTreeLine>> iterator = firstLevelChildren.iterator();
        while (iterator.hasNext()) {
            Node<CallTreeLine> node = iterator.next();
            if (isValidThreadState(node.getEntity().getStackLine())) {
                iterator.remove();
            }
            removeThreadStates(node);
        }
    }

    /**
     * True when ParserUtil.stateIndex finds a state, meaning it does not return -1; an exception
     * from it counts as not a state line.
     */
    protected boolean isValidThreadState(String stackLine) {
        try {
            if (ParserUtil.stateIndex(stackLine) != -1) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Post-order: each child's subtree is sorted first, then this level is ordered by child count
     * through AComparableObject's ordering. The sum of child counts is used only when the node's
     * own count is 0, as with the synthetic root. Example: children A=5 and B=2 give the root a
     * count of 7.
     */
    protected Node<CallTreeLine> sortCallTree(Node<CallTreeLine> root) {
        if (root == null) {
            return root;
        }
        List<Node<CallTreeLine>> firstLevelChildren = root.getChildNodes();
        // Leaves are returned unchanged, and their counts are not touched.
        if (firstLevelChildren == null || firstLevelChildren.size() == 0) {
            return root;
        }
        int totalCount = 0;
        List<AComparableObject<Node<CallTreeLine>>> comparableChildren = new ArrayList<>();
        for (Node<CallTreeLine> node : firstLevelChildren) {
            // sort the children before adding the parent
            node = sortCallTree(node);
            int count = node.getEntity().getCount();
            totalCount += count;
            // The count, converted to a Float, is the sort key.
            comparableChildren.add(new AComparableObject<>(node, Float.valueOf(count)));
        }
        // sort them
        Collections.sort(comparableChildren);
        // now put them back
        List<Node<CallTreeLine>> sortedFirstLevelChildren = new ArrayList<>();
        for (AComparableObject<Node<CallTreeLine>> comparableObject : comparableChildren) {
            sortedFirstLevelChildren.add(comparableObject.getObject());
        }
        // now update total count of the parent
        if (root.getEntity().getCount() == 0) {
            // if this is not set due to absence of root stack trace
            // here root frequency is set to sum of children
            root.getEntity().setCount(totalCount);
        }
        // sort the children for this root
        root.setChildNodes(null);
        root.setChildNodes(sortedFirstLevelChildren);
        return root;
    }

}
