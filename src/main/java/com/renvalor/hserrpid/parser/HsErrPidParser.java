/*
 * Parses an hs_err log in two passes over one line list. parseBanner consumes the leading "#"
 * lines and returns the index where the body starts. analyze then walks the body one trimmed line
 * at a time and dispatches on the line's prefix. Block titles hand over to readBlock, which
 * consumes lines up to the next blank line and returns the new index, so the main loop resumes
 * after the block. Lines that match no prefix are skipped, as are lines inside a block that no
 * title claimed.
 */
package com.renvalor.hserrpid.parser;

import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.hserrpid.entity.SystemData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the fatal error log a JVM writes when it crashes (hs_err_pid&lt;pid&gt;.log) into an
 * HsErrPid. The file is a "#" banner (the error, JRE version, problematic frame, core dump note,
 * possible reasons and solutions) followed by SUMMARY, THREAD, PROCESS and SYSTEM sections whose
 * blocks start with a title line ("Java Threads:", "Dynamic libraries:", "Environment
 * Variables:", "... events (n events):") and end at a blank line.
 */
public class HsErrPidParser {

	public static final String FATAL_ERROR = "A fatal error has been detected by the Java Runtime Environment";
	public static final String INSUFFICIENT_MEMORY = "There is insufficient memory for the Java Runtime Environment to continue";
	private static final String FILE_NAME_PREFIX = "hs_err_pid";
	/**
	 * Only the first 20 lines are searched for the banner text, so a banner further down is not
	 * recognised.
	 */
	private static final int MAX_LINES_TO_INVESTIGATE = 20;

	/**
	 * Group 1 is the thread type, 2 the optional quoted name, 3 the optional _thread_ state in the
	 * first bracket after the name, and 4 the digits after id=. An optional leading "=>" marks the
	 * current thread. For the example in HsErrPidThread, this yields JavaThread, Finalizer,
	 * _thread_blocked and 23023.
	 */
	private static final Pattern THREAD_LINE = Pattern.compile(
			"^(?:=>)?\\s*0x[0-9a-fA-F]+\\s+(\\w+)(?:\\s+\"([^\"]*)\")?[^\\[]*(?:\\[(_thread_\\w+))?.*?\\bid=(\\d+)");
	/**
	 * Group 1 is the title without its count; for "Compilation events (250 events):", it is
	 * "Compilation events".
	 */
	private static final Pattern EVENTS_TITLE = Pattern.compile("^(.+?) \\(\\d+ events\\):\\s*$");
	/**
	 * Matches the banner's error lines, such as "SIGSEGV (0xb) at pc=...", whatever banner part
	 * they appear in.
	 */
	private static final Pattern ERROR_LINE = Pattern.compile("^(SIG[A-Z]+|EXCEPTION_\\w+|Out of Memory Error|Internal Error|Error:).*");
	/**
	 * Group 2 is null when the line has no "elapsed time:" part, and the elapsed time is then set
	 * to null.
	 */
	private static final Pattern TIME_LINE = Pattern.compile("^Time: (.+?)(?: elapsed time: (.+))?$");

	/**
	 * True for a file named hs_err_pid* or whose first lines carry the JVM's fatal error banner.
	 */
	public static boolean isHsErrPidFile(List<String> lines, String fileName) {
		// The name test ignores case, so "HS_ERR_PID123.log" qualifies without its lines being
		// read.
		if (fileName != null && fileName.toLowerCase().contains(FILE_NAME_PREFIX)) {
			return true;
		}
		if (lines == null) {
			return false;
		}
		int max = Math.min(lines.size(), MAX_LINES_TO_INVESTIGATE);
		for (int i = 0; i < max; i++) {
			String line = lines.get(i);
			if (line != null && (line.contains(FATAL_ERROR) || line.contains(INSUFFICIENT_MEMORY))) {
				return true;
			}
		}
		return false;
	}

	public HsErrPid analyze(List<String> lines, String fileName) {
		HsErrPid hsErrPid = new HsErrPid();
		// The body loop starts where the banner ended; lines must not be null.
		int i = parseBanner(lines, hsErrPid);
		while (i < lines.size()) {
			String line = lines.get(i).trim();
			i++;
			if (line.isEmpty()) {
				continue;
			}
			// The matcher is built for every line but only consulted when none of the earlier
			// prefixes match, so a "Time:" line is never taken as an events title.
			Matcher events = EVENTS_TITLE.matcher(line);
			if (line.startsWith("Time: ")) {
				Matcher time = TIME_LINE.matcher(line);
				if (time.matches()) {
					hsErrPid.setCrashTime(time.group(1).trim());
					hsErrPid.setElapsedTime(time.group(2));
				}
			} else if (line.startsWith("Current thread ")) {
				// Everything after the first colon is parsed. For "Current thread (0x...):
				// JavaThread \"main\" [...]", this is the JavaThread part, which toThread prefixes
				// with a dummy address. If no id= is found, the current thread is null.
				hsErrPid.setCurrentThread(toThread(line.substring(line.indexOf(':') + 1).trim()));
			} else if (line.startsWith("Native frames:") || (line.startsWith("Java frames:") && hsErrPid.getStackTrace() == null)) {
				StackTrace stackTrace = new StackTrace(new ArrayList<>());
				i = readBlock(lines, i, stackTrace.getStackLines());
				hsErrPid.setStackTrace(stackTrace);
			} else if (line.startsWith("Java Threads:") || line.startsWith("Other Threads:")) {
				List<String> block = new ArrayList<>();
				i = readBlock(lines, i, block);
				for (String threadLine : block) {
					HsErrPidThread thread = toThread(threadLine);
					if (thread != null) {
						hsErrPid.addThread(thread);
					}
				}
			} else if (line.startsWith("VM state:")) {
				hsErrPid.setVMState(afterColon(line));
			} else if (line.startsWith("VM_Operation")) {
				hsErrPid.setVMOperation(afterColon(line));
			} else if (line.startsWith("VM Mutex/Monitor currently owned by a thread:")) {
				// Text after the colon on the title line is kept as one entry, followed by the
				// block's lines.
				String owner = afterColon(line);
				if (!owner.isEmpty()) {
					hsErrPid.addMutex(owner);
				}
				i = readBlock(lines, i, hsErrPid.getMutexLines());
			} else if (line.startsWith("Dynamic libraries:")) {
				i = readBlock(lines, i, hsErrPid.getDynamicLibraries());
			} else if (line.startsWith("VM Arguments:")) {
				List<String> block = new ArrayList<>();
				i = readBlock(lines, i, block);
				for (String argument : block) {
					// Each line is split at the first ": ". "jvm_args: -Xmx2g" gives the key
					// jvm_args and the value -Xmx2g; lines with no such separator, or with nothing
					// before it, are dropped.
					int colon = argument.indexOf(": ");
					if (colon > 0) {
						hsErrPid.getVmArguments().put(argument.substring(0, colon).trim(), argument.substring(colon + 2).trim());
					}
				}
			} else if (line.startsWith("[Global flags]")) {
				List<String> block = new ArrayList<>();
				i = readBlock(lines, i, block);
				for (String flag : block) {
					hsErrPid.addGlobalFlags(flag.trim());
				}
			} else if (line.startsWith("Environment Variables:")) {
				List<String> block = new ArrayList<>();
				i = readBlock(lines, i, block);
				for (String variable : block) {
					// Each line is split at the first "=", so "JAVA_OPTS=-Da=b" gives the key
					// JAVA_OPTS and the value "-Da=b".
					int equals = variable.indexOf('=');
					if (equals > 0) {
						hsErrPid.getEnvironmentVariables().put(variable.substring(0, equals).trim(), variable.substring(equals + 1).trim());
					}
				}
			} else if (events.matches()) {
				List<String> block = new ArrayList<>();
				i = readBlock(lines, i, block);
				hsErrPid.putEventInfo(events.group(1), block);
			} else if (line.startsWith("OS:")) {
				// parseOS receives the index after the "OS:" line and returns the index after its
				// block.
				i = parseOS(lines, i, line, hsErrPid.getSysData());
			} else if (line.startsWith("Memory:")) {
				// Memory, CPU and vm_info are single lines, and only the text after their first
				// colon is kept.
				hsErrPid.getSysData().setMemory(afterColon(line));
			} else if (line.startsWith("CPU:")) {
				hsErrPid.getSysData().setCpu(afterColon(line));
			} else if (line.startsWith("vm_info:")) {
				hsErrPid.getSysData().setVmInfo(afterColon(line));
			}
		}
		return hsErrPid;
	}

	/**
	 * Reads the leading "#" lines and returns the index of the first line after them.
	 */
	private int parseBanner(List<String> lines, HsErrPid hsErrPid) {
		// The banner parts are problem, frame, solutions and none. Untitled "#" lines go to the
		// part in effect, and the first lines count as problem text until a heading changes the
		// part.
		int i = 0;
		// the part of the banner the next "#" lines belong to
		String part = "problem";
		for (; i < lines.size(); i++) {
			String raw = lines.get(i);
			if (!raw.startsWith("#")) {
				// Only a blank very first line is skipped; any other line without "#" ends the
				// banner.
				if (raw.trim().isEmpty() && i == 0) {
					continue;
				}
				break;
			}
			String text = raw.substring(1).trim();
			// Blank "#" lines and the banner title carry no data and leave the current part
			// unchanged.
			if (text.isEmpty() || text.startsWith(FATAL_ERROR)) {
				continue;
			}
			if (text.startsWith("JRE version:")) {
				hsErrPid.setJreVersion(afterColon(text));
				// After the version and VM lines, untitled text is ignored until a heading such as
				// "Possible reasons:" starts a new part.
				part = "";
			} else if (text.startsWith("Java VM:")) {
				part = "";
			} else if (text.startsWith("Problematic frame:")) {
				part = "frame";
			} else if (text.startsWith("Possible reasons:")) {
				part = "problem";
			} else if (text.startsWith("Possible solutions:")) {
				part = "solutions";
			} else if (text.contains("core dump") || text.startsWith("Core dump")) {
				hsErrPid.setCoredumpLocation(text);
				part = "";
			} else if (ERROR_LINE.matcher(text).matches()) {
				hsErrPid.addProblemStatement(text);
			} else if (text.startsWith("This output file may be truncated")
					|| text.startsWith("If you would like to submit a bug report")
					|| text.startsWith("The crash happened outside the Java Virtual Machine")
					|| text.startsWith("See problematic frame")
					|| text.startsWith("An error report file")) {
				// These standard banner sentences close the current part, so the lines that follow
				// are not taken as reasons or solutions.
				part = "";
			} else if (part.equals("problem")) {
				hsErrPid.addProblemStatement(text);
			} else if (part.equals("solutions")) {
				hsErrPid.addRecommendedSolutions(text);
			} else if (part.equals("frame") && hsErrPid.getProblematicFrame() == null) {
				hsErrPid.setProblematicFrame(text);
				hsErrPid.setProblematicFrameType(FrameType.fromFrame(text));
			}
		}
		return i;
	}

	/**
	 * Adds the lines up to the next blank line (or the end) and returns the index after them.
	 */
	private static int readBlock(List<String> lines, int i, List<String> into) {
		// Starts at the line after the title and stops at the first blank line, which stays
		// unconsumed, so the main loop skips it as empty. Lines are stored trimmed.
		while (i < lines.size() && !lines.get(i).trim().isEmpty()) {
			into.add(lines.get(i).trim());
			i++;
		}
		return i;
	}

	/**
	 * "OS:" either carries the name on its own line (older JVMs) or is followed by the os-release
	 * lines, whose PRETTY_NAME is taken (else their first line).
	 */
	private static int parseOS(List<String> lines, int i, String line, SystemData sysData) {
		// An inline name, such as "OS: Windows 10", is kept, but the block after it is still
		// consumed.
		String os = afterColon(line);
		List<String> block = new ArrayList<>();
		i = readBlock(lines, i, block);
		if (os.isEmpty()) {
			for (String osLine : block) {
				if (osLine.startsWith("PRETTY_NAME=")) {
					// Quotes are removed, so PRETTY_NAME="Example Linux" gives Example Linux. If
					// the line appears more than once, the last one wins.
					os = osLine.substring("PRETTY_NAME=".length()).replace("\"", "");
				}
			}
			// Without a PRETTY_NAME, the block's first line is used; with an empty block, the OS
			// stays empty.
			if (os.isEmpty() && !block.isEmpty()) {
				os = block.get(0);
			}
		}
		sysData.setOs(os);
		return i;
	}

	private static HsErrPidThread toThread(String text) {
		// Lines that lack a leading address get the dummy prefix "0x0 " so the pattern's address
		// part matches. "JavaThread \"main\" [_thread_in_native, id=7, ...]" is read this way.
		Matcher matcher = THREAD_LINE.matcher(text.startsWith("0x") || text.startsWith("=>") ? text : "0x0 " + text);
		// find rather than matches is used, because the pattern stops at the id and the rest of
		// the line is ignored; a line without id= yields null.
		if (!matcher.find()) {
			return null;
		}
		HsErrPidThread thread = new HsErrPidThread();
		thread.setThreadType(matcher.group(1));
		thread.setName(matcher.group(2) != null ? matcher.group(2) : matcher.group(1));
		thread.setState(matcher.group(3));
		thread.setNativeThreadId(matcher.group(4));
		return thread;
	}

	private static String afterColon(String line) {
		int colon = line.indexOf(':');
		// A missing colon yields an empty string rather than null. "Memory: 4k page, physical 16G"
		// yields "4k page, physical 16G".
		return colon < 0 ? "" : line.substring(colon + 1).trim();
	}
}
