/*
 * setTransitiveLocks must be called before analyze; without it the result is always empty and only
 * the nomad finalizer is looked for. Threads are matched by the exact name Finalizer. Each tree
 * that contains that thread below its root goes into the result.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The Finalizer thread blocked by another thread stops all finalization (leprechaun trap): the
 * result is the transitive-lock trees that hold the Finalizer thread. A Finalizer thread that is
 * running a finalize() method of an application class is kept as the nomad finalizer.
 */
public class LeprechaunTrapAnalyzer extends BaseFastThreadAnalyzer {

	public static final String FINALIZER = "Finalizer";
	public static final String FINALIZE = ".finalize(";

	private List<Node<FThread>> transitiveLocks;
	private FThread nomadFinalizer;

	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> rootNodes = new ArrayList<>();
		if (threadDump == null || threadDump.getThreads() == null) {
			return rootNodes;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (!FINALIZER.equals(thread.getName())) {
				continue;
			}
			if (isRunningFinalize(thread)) {
				// With several threads named Finalizer, the last one running finalize wins. The
				// field is never reset to null, so a value found in an earlier dump remains.
				nomadFinalizer = thread;
			}
			if (transitiveLocks != null) {
				for (Node<FThread> node : transitiveLocks) {
					// A tree rooted at the Finalizer is skipped, since there it blocks rather than
					// waits; the root test compares references, so it only matches the dump's own
					// FThread object.
					if (node.getEntity() != thread && node.contains(thread)) {
						rootNodes.add(node);
					}
				}
			}
		}
		return rootNodes;
	}

	private static boolean isRunningFinalize(FThread thread) {
		if (thread.getStackTrace() == null) {
			return false;
		}
		for (String line : thread.getStackTrace().getStackLines()) {
			// "at com.x.Res.finalize(Res.java:5)" matches, while "at
			// java.lang.Object.finalize(...)" does not; any line that contains "java.lang." or
			// "jdk.internal." anywhere is excluded.
			if (line.contains(FINALIZE) && !line.contains("java.lang.") && !line.contains("jdk.internal.")) {
				return true;
			}
		}
		return false;
	}

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}
}
