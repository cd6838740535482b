/*
 * Checks which parser each thread dump format is routed to, and what that parser takes from the
 * dump. ParserFactory.findParser and chooseRightParser pick a parser from the lines, and
 * ThreadDumpParserOrchestrator.parse runs the whole path to ThreadDumps. Each dump in the result
 * holds FThread entries with ids, flags, state, stack lines and locks. Most inputs are built
 * inline with ThreadDumpTestData.text, so each test shows the smallest header a format needs; the
 * jstack and jcmd samples are read from resources. HeapStatsParser is tested separately on the
 * heap block that can follow the threads.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterators;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.FFormattedThreadLineParser;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.fastthread.parser.ParserFactory;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.parser.ThreadLineParser1;
import com.renvalor.fastthread.parser.ThreadLineParser12GlassFish;
import com.renvalor.fastthread.parser.ThreadLineParser13JSON;
import com.renvalor.fastthread.parser.ThreadLineParser14ServiceNow;
import com.renvalor.fastthread.parser.ThreadLineParser3;
import com.renvalor.fastthread.parser.ThreadLineParser4;
import com.renvalor.fastthread.parser.ThreadLineParser8;
import com.renvalor.fastthread.parser.ThreadLineParser9;
import com.renvalor.fastthread.parser.ThreadLineParser7JavaCoreDump;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which parser reads which thread dump format, and what each takes from its thread headers.
 */
class ThreadLineParsersTest {

	@Test
	void hotspotHeadersWithAndWithoutCpuTimesGoToDifferentParsers() throws Exception {
		// JDK 17 jstack headers carry cpu= and elapsed= and go to ThreadLineParser4. The JDK 8
		// style file's headers do not, and it goes to ThreadLineParser1.
		assertInstanceOf(ThreadLineParser4.class, ParserFactory.findParser(ThreadDumpTestData.lines("jstack-jdk17-deadlock.txt")));
		assertInstanceOf(ThreadLineParser1.class, ParserFactory.findParser(ThreadDumpTestData.lines("jstack-jdk8-style-deadlock.txt")));
	}

	@Test
	void jdk8HeaderGivesIdsPriorityDaemonAndState() throws Exception {
		// The file name passed to parse becomes the dump's file name, not the resource name.
		ThreadDump threadDump = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.lines("jstack-jdk8-style-deadlock.txt"), "td.txt").get(0);
		FThread finalizer = ThreadDumpTestData.thread(threadDump, "Finalizer");
		// tid and nid keep their hex text exactly as written, and the priority is kept as a string
		// too.
		assertEquals("0x00007fd6c8115220", finalizer.getTId());
		assertEquals("0x4131", finalizer.getNativeId());
		assertEquals("8", finalizer.getPriority());
		assertTrue(finalizer.isDaemon());
		assertEquals(ThreadState.WAITING, finalizer.getState());
		assertEquals(ThreadState.BLOCKED, ThreadDumpTestData.thread(threadDump, "dead-1").getState());
		// "GC Thread#0" os_prio=0 ... runnable: no Java state line, the header text decides
		assertEquals(ThreadState.RUNNABLE, ThreadDumpTestData.thread(threadDump, "GC Thread#0").getState());
		assertEquals("td.txt", threadDump.getFileName());
		// The dump's timestamp line is shown again in the yyyy-MM-dd HH:mm:ss form.
		assertEquals("2026-12-14 15:49:21", threadDump.getTimestampPrettyString());
	}

	@Test
	void headerTextStandsForTheStateWhenNoStateLineFollows() {
		ThreadDump threadDump = new ThreadDump();
		// Only a stack line follows the header, so the state has to come from waiting for monitor
		// entry in the header text. parse gets the header line on its own and reads the thread's
		// following lines through the peeking iterator.
		new ThreadLineParser1().parse("\"worker\" daemon prio=5 tid=0x0a nid=0x1b waiting for monitor entry [0x7f]",
				Iterators.peekingIterator(ThreadDumpTestData.text("\tat a.B.c(B.java:1)", "").iterator()), threadDump);
		assertEquals(ThreadState.BLOCKED, threadDump.getThreads().get(0).getState());
		// A header with cpu= and elapsed= is not a first line for ThreadLineParser1, which keeps
		// the two HotSpot header styles on separate parsers.
		assertFalse(new ThreadLineParser1().isFirstLine("\"x\" #1 prio=5 os_prio=0 cpu=1.00ms elapsed=2.00s tid=0x1 nid=0x2 runnable"));
	}

	@Test
	void forcedDumpIsRecognisedAndFlagged() {
		// The attach banner lines come before the threads. Each thread is a Thread N: (state = X)
		// line followed by frame lines that start with " - ".
		ThreadDumps threadDumps = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text(
				"Attaching to process ID 1234, please wait...",
				"Debugger attached successfully.",
				"Thread 1240: (state = BLOCKED)",
				" - java.lang.Object.wait(long) @bci=0 (Interpreted frame)",
				" - java.lang.ref.ReferenceQueue.remove(long) @bci=59, line=143 (Interpreted frame)",
				"",
				"Thread 1235: (state = IN_NATIVE)",
				" - java.io.FileInputStream.readBytes(byte[], int, int) @bci=0 (Interpreted frame)",
				""), "forced.txt");
		ThreadDump threadDump = threadDumps.get(0);
		// The dump is flagged as forced, and each thread takes its header as its name, such as
		// Thread 1240.
		assertTrue(threadDump.isForcedThreadDump());
		assertEquals(2, threadDump.getThreads().size());
		// In this format BLOCKED maps to THREAD_BLOCKED, which is separate from
		// ThreadState.BLOCKED, while IN_NATIVE keeps its own value.
		assertEquals(ThreadState.THREAD_BLOCKED, ThreadDumpTestData.thread(threadDump, "Thread 1240").getState());
		assertEquals(ThreadState.IN_NATIVE, ThreadDumpTestData.thread(threadDump, "Thread 1235").getState());
		// A single header line is enough for the factory to choose FFormattedThreadLineParser.
		assertInstanceOf(FFormattedThreadLineParser.class, ParserFactory.findParser(ThreadDumpTestData.text("Thread 1240: (state = BLOCKED)")));
	}

	@Test
	void otherVendorsFormats() {
		// This format opens with the FULL THREAD DUMP banner, and each header lists its flags
		// after alive, separated by commas.
		ThreadDump jrockit = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text(
				"===== FULL THREAD DUMP ===============",
				"\"Main Thread\" id=1 idx=0x4 tid=3212 prio=5 alive, waiting",
				"    at java/lang/Object.wait(J)V(Native Method)",
				"    -- Blocked trying to get lock: java/lang/Object@0x01c5d7e0[thin lock]",
				"",
				"\"Finalizer\" id=7 idx=0x18 tid=3220 prio=8 alive, waiting, native_blocked, daemon",
				"    at jrockit/memory/Finalizer.waitForFinalizees(J[Ljava/lang/Object;)I(Native Method)",
				""), "jrockit.txt").get(0);
		// Main Thread is expected to be BLOCKED even though its header says waiting; apart from
		// the header, the only sign of its state is the Blocked trying to get lock line under its
		// frame.
		assertEquals(ThreadState.BLOCKED, ThreadDumpTestData.thread(jrockit, "Main Thread").getState());
		// daemon is the last flag in the Finalizer's header list and sets the daemon flag.
		assertTrue(ThreadDumpTestData.thread(jrockit, "Finalizer").isDaemon());

		List<String> glassFish = ThreadDumpTestData.text(
				"Thread \"http-listener-1(3)\" thread-id: 95 thread-state: TIMED_WAITING",
				"         at: java.lang.Thread.sleep(Native Method)",
				"");
		// The format is detected from the lines themselves, before the orchestrator parses them.
		// thread-id then becomes the tid, and thread-state becomes the state.
		assertTrue(ThreadLineParser12GlassFish.isGlassFishThreadDump(glassFish));
		ThreadDump glassFishDump = new ThreadDumpParserOrchestrator().parse(glassFish, "gf.txt").get(0);
		assertEquals("95", glassFishDump.getThreads().get(0).getTId());
		assertEquals(ThreadState.TIMED_WAITING, glassFishDump.getThreads().get(0).getState());

		// Each line starts with a tag that says what it holds: 3XMTHREADINFO is the header with
		// state:B, 3XMJAVALTHREAD carries isDaemon, 3XMTHREADINFO1 the native thread ID,
		// 3XMTHREADBLOCK the lock waited on, 4XESTACKTRACE a frame, and 5XESTACKTRACE a lock
		// entered at that frame.
		ThreadDump javacore = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text(
				"0SECTION       THREADS subcomponent dump routine",
				"3XMTHREADINFO      \"worker\" J9VMThread:0x00021F00, omrthread_t:0x7F3E, java/lang/Thread:0xE0C0, state:B, prio=5",
				"3XMJAVALTHREAD            (java/lang/Thread getId:0x1C, isDaemon:true)",
				"3XMTHREADINFO1            (native thread ID:0x2A03, native priority:0x5, native policy:UNKNOWN)",
				"3XMTHREADBLOCK     Blocked on: java/lang/Object@0x00000000E0C0F3C8 Owned by: \"holder\" (J9VMThread:0x1)",
				"4XESTACKTRACE                at com/acme/Worker.run(Worker.java:12)",
				"5XESTACKTRACE                   (entered lock: java/lang/Object@0x00000000E0C0F3D8, entry count: 1)",
				"NULL"), "javacore.txt").get(0);
		FThread worker = javacore.getThreads().get(0);
		assertEquals(ThreadState.BLOCKED, worker.getState());
		assertEquals("0x2A03", worker.getNativeId());
		assertTrue(worker.isDaemon());
		// Frames are rewritten from slash-separated class names to dotted ones with an at prefix,
		// so com/acme/Worker.run becomes at com.acme.Worker.run.
		assertEquals("at com.acme.Worker.run(Worker.java:12)", worker.getStackTrace().getStackLines().get(0));
		// The Blocked on: id becomes a waiting lock, and the entered lock: id becomes a held lock;
		// both keep their full hex text.
		assertEquals("0x00000000E0C0F3C8", worker.getWaitingLocks().get(0).getLockId());
		assertEquals("0x00000000E0C0F3D8", worker.getHeldLocks().get(0).getLockId());
		// chooseRightParser picks this parser from the section header line alone, with all four
		// flags false.
		assertInstanceOf(ThreadLineParser7JavaCoreDump.class, ParserFactory.chooseRightParser(ThreadDumpTestData.text("0SECTION       THREADS subcomponent dump routine"), false, false, false, false));
	}

	@Test
	void eachHeaderFormatHasOneParser() {
		// Each row gives the expected parser class, a header line, and the state the full parse
		// should produce; for example, Sleeping maps to TIMED_WAITING and state:MW maps to
		// BLOCKED.
		Object[][] formats = {
				{ ThreadLineParser3.class, "\"main\" prio=5 tid=1 Sleeping", ThreadState.TIMED_WAITING },
				{ ThreadLineParser8.class, "Thread: http-8080-1 : priority:5, demon:true, threadId:87, threadState:WAITING", ThreadState.WAITING },
				{ ThreadLineParser9.class, "\"main\" (TID:0x8e2b8, sys_thread_t:0x84f30, state:MW, native ID:0x1) prio=5", ThreadState.BLOCKED },
				{ ThreadLineParser14ServiceNow.class, "glide.scheduler.worker.0 RUNNABLE", ThreadState.RUNNABLE } };
		for (Object[] format : formats) {
			List<String> dump = ThreadDumpTestData.text((String) format[1], "    at com.acme.Worker.run(Worker.java:12)", "");
			// The same lines go both to findParser and through the whole orchestrator, so a row
			// fails if either one treats the header differently.
			assertInstanceOf((Class<?>) format[0], ParserFactory.findParser(dump));
			assertEquals(format[2], new ThreadDumpParserOrchestrator().parse(dump, "td.txt").get(0).getThreads().get(0).getState());
		}
	}

	@Test
	void jsonDumpsOfThreadInfoAndOfJcmd() throws Exception {
		// lockInfo is the lock being waited on, and lockedMonitors lists the locks held.
		List<String> json = ThreadDumpTestData.text("{\"threads\":[{\"threadName\":\"http-1\",\"threadId\":31,\"daemon\":true,\"priority\":5,",
				"\"threadState\":\"BLOCKED\",\"lockInfo\":{\"className\":\"java.lang.Object\",\"identityHashCode\":255},",
				"\"stackTrace\":[{\"className\":\"com.acme.Cache\",\"methodName\":\"get\",\"fileName\":\"Cache.java\",\"lineNumber\":42,\"nativeMethod\":false}],",
				"\"lockedMonitors\":[{\"className\":\"java.lang.String\",\"identityHashCode\":16,\"lockedStackDepth\":0}]}]}");
		assertTrue(ThreadLineParser13JSON.isJsonDump(json));
		FThread thread = new ThreadDumpParserOrchestrator().parse(json, "actuator.json").get(0).getThreads().get(0);
		assertEquals("http-1", thread.getName());
		assertEquals(ThreadState.BLOCKED, thread.getState());
		// Each stackTrace element is rendered as at class.method(file:line), matching the text
		// form of the other parsers.
		assertEquals("at com.acme.Cache.get(Cache.java:42)", thread.getStackTrace().getStackLines().get(0));
		// Lock ids are the identityHashCode in lower-case hex with 0x: 255 becomes 0xff and 16
		// becomes 0x10.
		assertEquals("0xff", thread.getWaitingLocks().get(0).getLockId());
		assertEquals("0x10", thread.getHeldLocks().get(0).getLockId());

		ThreadDump jcmd = ThreadDumpTestData.parse("jcmd-jdk25-threads.json").get(0);
		// The jcmd JSON sample gives 12 threads, and the states of main and waiter are read from
		// it.
		assertEquals(12, jcmd.getThreads().size());
		assertEquals(ThreadState.TIMED_WAITING, ThreadDumpTestData.thread(jcmd, "main").getState());
		assertEquals(ThreadState.WAITING, ThreadDumpTestData.thread(jcmd, "waiter").getState());
	}

	@Test
	void jcmdDumpTimeKeepsItsNanosecondFraction() throws Exception {
		// "time": "2026-12-14T15:49:30.320416278Z"
		ThreadDump jcmd = ThreadDumpTestData.parse("jcmd-jdk25-threads.json").get(0);
		// The timestamp is compared in epoch milliseconds, so only .320 of the nanosecond fraction
		// counts. A parse that dropped the fraction entirely would be 320 ms off.
		assertEquals(Instant.parse("2026-12-14T15:49:30.320Z").toEpochMilli(), jcmd.getTimestamp().getTimeInMillis());
	}

	@Test
	void applicationWrittenDumpsTakeTheirStateFromTheStack() {
		// Headers in Thread[...] form: the first carries a #21 id, and the second has no id but a
		// state word after the bracket.
		ThreadDump threadDump = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text(
				"Thread[#21,pool-1-thread-1,5,main]",
				"\tat java.base/java.lang.Thread.sleep(Thread.java:540)",
				"\tat com.acme.Job.run(Job.java:9)",
				"",
				"Thread[pool-1-thread-2,5,main] RUNNABLE",
				"\tat com.acme.Job.loop(Job.java:20)",
				""), "app.log").get(0);
		// The number after # becomes the tid, without the #.
		assertEquals("21", ThreadDumpTestData.thread(threadDump, "pool-1-thread-1").getTId());
		// With no state in its header, pool-1-thread-1 is expected to be TIMED_WAITING, and
		// Thread.sleep on top of its stack is the only sign of that. The second thread takes
		// RUNNABLE from the word after its header.
		assertEquals(ThreadState.TIMED_WAITING, ThreadDumpTestData.thread(threadDump, "pool-1-thread-1").getState());
		assertEquals(ThreadState.RUNNABLE, ThreadDumpTestData.thread(threadDump, "pool-1-thread-2").getState());
	}

	@Test
	void unknownQuotedHeadersFallToTheCatchAllAndTextIsRejected() {
		// A quoted name followed by an unknown header shape goes to the catch-all parser, which
		// still finds BLOCKED in the header text.
		List<String> odd = ThreadDumpTestData.text("\"poller\" something BLOCKED", "    at a.B.c(B.java:1)", "");
		assertTrue(ParserFactory.isCatchAllParser(odd));
		assertEquals(ThreadState.BLOCKED, new ThreadDumpParserOrchestrator().parse(odd, "odd.txt").get(0).getThreads().get(0).getState());
		// Lines with no thread header give no dumps at all, rather than one empty dump.
		assertEquals(0, new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text("hello", "world"), "text.txt").size());
	}

	@Test
	void heapBlockAfterTheThreads() {
		// Sizes are read in K: young 76288 and old 175104 from their totals, metaspace 4864 from
		// committed. The peak is the sum of young and old used, 3932 + 100 = 4032.
		JVMHeapStats heap = HeapStatsParser.parseHeapStats(Iterators.peekingIterator(ThreadDumpTestData.text(
				"Heap",
				" PSYoungGen      total 76288K, used 3932K [0x000000076ab00000, 0x0000000770000000, 0x00000007c0000000)",
				"  eden space 65536K, 6% used [0x000000076ab00000,0x000000076aed7240,0x000000076eb00000)",
				" ParOldGen       total 175104K, used 100K [0x00000006c0000000, 0x00000006cab00000, 0x000000076ab00000)",
				" Metaspace       used 2696K, capacity 4486K, committed 4864K, reserved 1056768K",
				"",
				"JNI global references: 5").iterator()));
		assertEquals(76288L, heap.getYoungGenSize());
		assertEquals(175104L, heap.getOldGenSize());
		assertEquals(4032L, heap.getPeakOverallSize());
		assertEquals(4864L, heap.getMetaSpaceSize());
		assertTrue(HeapStatsParser.isHeapStatsStart("Heap"));
		// Lines with no Heap start give null rather than an empty stats object.
		assertNull(HeapStatsParser.parseHeapStats(Iterators.peekingIterator(ThreadDumpTestData.text("no heap here").iterator())));
	}
}
