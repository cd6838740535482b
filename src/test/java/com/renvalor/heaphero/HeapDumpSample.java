/*
 * Runs as its own program in a child JVM, so that the dump it writes holds known counts of
 * wasteful objects. It holds duplicate strings, large boxed Integers, empty lists, zeroed and
 * sparse arrays, and identical Points. It also leaves finalizable objects stuck on the finalizer
 * queue. All of these are kept reachable through the static HELD list. makeDump starts that JVM
 * with this test's classpath and waits for it. The counts and the system property are constants,
 * so the tests can assert figures against them.
 */
package com.renvalor.heaphero;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * A small program that holds known memory waste and writes a heap dump of itself (args[0]):
 * duplicate strings, boxed numbers, empty lists, all-zero and duplicate int arrays, sparse object
 * arrays, duplicate objects and objects waiting for finalization. The tests run it in its own JVM
 * so the dump stays small.
 */
public class HeapDumpSample {

	static final int DUP_STRINGS = 1000;
	static final int BOXED = 2000;
	static final int EMPTY_LISTS = 300;
	static final int ZERO_ARRAYS = 200;
	static final int SPARSE_ARRAYS = 100;
	static final int POINTS = 500;
	static final int FINALIZABLE = 50;
	/** A system property the dumped JVM is started with. */
	static final String PROPERTY = "heap.sample.owner";
	static final String PROPERTY_VALUE = "sample-owner-17";

	/**
	 * 500 instances with equal fields are the duplicate objects the report is expected to find.
	 */
	static class Point {
		final int x;
		final int y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Keeps the finalizer thread busy in its finalize(), so the Pending objects dropped after it
	 * stay on the finalizer queue.
	 */
	static class Blocker {
		/**
		 * Opened once the finalizer thread has entered Blocker.finalize, so main knows that thread
		 * is now stuck.
		 */
		static final java.util.concurrent.CountDownLatch FINALIZING = new java.util.concurrent.CountDownLatch(1);

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() throws InterruptedException {
			FINALIZING.countDown();
			// Sleeps forever inside finalize. The finalizer thread never returns, so every object
			// queued after it waits there unfinalized until the dump.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	static class Pending {
		static int finalized;

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() {
			finalized++;
		}
	}

	/**
	 * Static, so everything added stays reachable through the class and appears in a live-only
	 * dump.
	 */
	static final List<Object> HELD = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < DUP_STRINGS; i++) {
			// new String gives a distinct object each time with the same content. The interned
			// literal adds one more, which is why the tests expect DUP_STRINGS + 1.
			HELD.add(new String("dup-string-value"));
		}
		for (int i = 0; i < BOXED; i++) {
			// Values 100000 to 101999 lie outside Integer's small-value cache (-128 to 127), so
			// each valueOf returns a separate object.
			HELD.add(Integer.valueOf(100000 + i));
		}
		for (int i = 0; i < EMPTY_LISTS; i++) {
			HELD.add(new ArrayList<String>());
		}
		for (int i = 0; i < ZERO_ARRAYS; i++) {
			HELD.add(new int[100]);
		}
		for (int i = 0; i < SPARSE_ARRAYS; i++) {
			Object[] sparse = new Object[10];
			// Only slot 0 of ten is set, leaving 9 of 10 slots null.
			sparse[0] = HELD;
			HELD.add(sparse);
		}
		for (int i = 0; i < POINTS; i++) {
			HELD.add(new Point(1, 2));
		}
		new Blocker();
		// Collects and waits 100 ms at a time until the unreferenced Blocker's finalizer has
		// started. Without this, the Pending objects could be finalized before Blocker blocks the
		// thread.
		while (Blocker.FINALIZING.getCount() > 0) {
			System.gc();
			Blocker.FINALIZING.await(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		for (int i = 0; i < FINALIZABLE; i++) {
			// Left unreferenced at once, so their only remaining path is the finalizer queue.
			new Pending();
		}
		System.gc();
		// the reference handler thread puts them on the finalizer queue
		Thread.sleep(500);
		// true asks for live objects only. The Pending objects still appear because the finalizer
		// queue holds them.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
	}

	/**
	 * Runs this program in a new JVM and returns the path of the dump it wrote.
	 */
	public static String makeDump(java.nio.file.Path dir) throws Exception {
		String dump = dir.resolve("sample.hprof").toString();
		// Uses the java binary of the JVM running the tests, so the child matches its version and
		// classpath.
		String java = System.getProperty("java.home") + "/bin/java";
		// A 64 MB heap keeps the dump small, and the serial collector keeps collection
		// single-threaded. The property is what the system-properties report must show. inheritIO
		// sends the child's output to the test's console.
		Process process = new ProcessBuilder(java, "-Xmx64m", "-XX:+UseSerialGC", "-D" + PROPERTY + "=" + PROPERTY_VALUE,
				"-cp", System.getProperty("java.class.path"),
				HeapDumpSample.class.getName(), dump).inheritIO().start();
		// A non-zero exit means no usable dump, so the test stops here instead of analysing a
		// missing file.
		if (process.waitFor() != 0) {
			throw new IllegalStateException("heap dump sample failed");
		}
		return dump;
	}
}
