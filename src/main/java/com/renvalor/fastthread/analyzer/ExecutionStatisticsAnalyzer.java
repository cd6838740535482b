/*
 * Fills four maps, each from a frame key to the distinct threads that passed through it. doAnalyze
 * returns only the line map; the others are read through their getters after analyze. The maps
 * live on the instance and are never cleared, so a second dump analyzed by the same instance adds
 * to the first.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts, over all stack frames, the threads passing through each line of code, method, class
 * and package.
 */
public class ExecutionStatisticsAnalyzer extends BaseFastThreadAnalyzer {

	private Map<String, List<FThread>> mostUsedLOC = new HashMap<>();
	private Map<String, List<FThread>> mostUsedMethod = new HashMap<>();
	private Map<String, List<FThread>> mostUsedClass = new HashMap<>();
	private Map<String, List<FThread>> mostUsedPackage = new HashMap<>();

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) {
				continue;
			}
			for (String line : thread.getStackTrace().getStackLines()) {
				// Only lines starting with "at " count as frames; all other lines are skipped.
				if (!line.startsWith("at ")) {
					continue;
				}
				// "at com.x.Foo.bar(Foo.java:10)" gives loc "com.x.Foo.bar(Foo.java:10)" and
				// method "com.x.Foo.bar"; a frame without '(' uses the whole loc as its method.
				String loc = line.substring(3).trim();
				int bracket = loc.indexOf('(');
				String method = bracket != -1 ? loc.substring(0, bracket) : loc;
				String className = ThreadUtil.getClassName(line);
				add(mostUsedLOC, loc, thread);
				add(mostUsedMethod, method, thread);
				if (className != null) {
					add(mostUsedClass, className, thread);
					// The package is everything before the last dot of the class name; a class
					// name with no dot adds no package entry.
					int dot = className.lastIndexOf('.');
					if (dot != -1) {
						add(mostUsedPackage, className.substring(0, dot), thread);
					}
				}
			}
		}
		return mostUsedLOC;
	}

	/**
	 * Each list holds a thread only once, so its size is the number of distinct threads through
	 * that key, even when a recursive stack repeats a frame.
	 */
	private static void add(Map<String, List<FThread>> map, String key, FThread thread) {
		List<FThread> threads = map.computeIfAbsent(key, k -> new ArrayList<>());
		if (!threads.contains(thread)) {
			threads.add(thread);
		}
	}

	public Map<String, List<FThread>> getMostUsedLOC() {
		return mostUsedLOC;
	}

	public Map<String, List<FThread>> getMostUsedMethod() {
		return mostUsedMethod;
	}

	public Map<String, List<FThread>> getMostUsedClass() {
		return mostUsedClass;
	}

	public Map<String, List<FThread>> getMostUsedPackage() {
		return mostUsedPackage;
	}
}
