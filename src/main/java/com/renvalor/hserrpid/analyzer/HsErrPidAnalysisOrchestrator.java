/*
 * Builds the analysis result from an already parsed HsErrPid. It scans the joined problem
 * statement for the tokens in a fixed table and adds one CrashReason per distinct explanation.
 * When the file had no solutions of its own, it derives a recommendation from the problematic
 * frame's type. The recommendation is written into the parsed HsErrPid itself, which the result
 * references, so readers see it through getParsedData.
 */
package com.renvalor.hserrpid.analyzer;

import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import java.util.List;

/**
 * Turns a parsed hs_err file into an HsErrPidAnalysisResult: the crash reasons named in its
 * problem statement, each with an explanation, and - when the file itself offers no solutions -
 * recommendations that follow from the kind of the problematic frame.
 */
public class HsErrPidAnalysisOrchestrator {

	/**
	 * Known crash reasons: the token looked for in the problem statement and its explanation.
	 */
	private static final String[][] KNOWN_REASONS = {
			{ "SIGSEGV", "Segmentation fault: the JVM or native code read or wrote memory the process may not access (e.g. a null or dangling native pointer)." },
			{ "SIGBUS", "Bus error: memory was accessed at an address the hardware cannot serve, e.g. a memory-mapped file truncated by another process." },
			{ "SIGILL", "Illegal instruction: the CPU was asked to execute an invalid instruction, often corrupted JIT code or a native library built for another CPU." },
			{ "SIGFPE", "Arithmetic fault in native code, such as an integer division by zero." },
			{ "EXCEPTION_ACCESS_VIOLATION", "Access violation (Windows): the JVM or native code read or wrote memory the process may not access." },
			{ "EXCEPTION_STACK_OVERFLOW", "Stack overflow (Windows): a thread used up its stack, typically through deep recursion or too small a -Xss." },
			{ "insufficient memory", "Out of Memory Error: the JVM could not obtain native memory from the operating system (RAM, swap or address space exhausted)." },
			{ "Out of Memory Error", "Out of Memory Error: the JVM could not obtain native memory from the operating system (RAM, swap or address space exhausted)." },
			{ "Internal Error", "Internal Error: a consistency check inside the JVM failed, which points to a JVM defect." } };

	/**
	 * The result keeps a reference to hsErrPid rather than a copy, which is why recommend can
	 * change the parsed data after setParsedData has run.
	 */
	public HsErrPidAnalysisResult analyze(HsErrPid hsErrPid, String filePath, String originalFileName) {
		HsErrPidAnalysisResult result = new HsErrPidAnalysisResult();
		result.setParsedData(hsErrPid);
		result.setJreVersion(hsErrPid.getJreVersion());
		result.setFilePath(filePath);
		result.setOrignalFileName(originalFileName);
		findCrashReasons(hsErrPid.getProblemStatement(), result);
		// Recommendations are added only when the file had none; a file whose own solutions were
		// read keeps them unchanged.
		if (hsErrPid.getRecommendedSolutions() == null) {
			recommend(hsErrPid);
		}
		return result;
	}

	private static void findCrashReasons(List<String> problemStatement, HsErrPidAnalysisResult result) {
		if (problemStatement == null) {
			return;
		}
		// The lines are joined with spaces, so a token split across two lines is found too, as
		// long as the words are separated by one space. The check is case-sensitive.
		String statement = String.join(" ", problemStatement);
		// The table is scanned in its own order, which decides which token is reported when two
		// tokens share an explanation.
		for (String[] known : KNOWN_REASONS) {
			if (!statement.contains(known[0])) {
				continue;
			}
			boolean alreadyExplained = false;
			for (CrashReason reason : result.getCrashReasons()) {
				// Duplicates are judged by explanation text, not by token. A statement containing
				// both "insufficient memory" and "Out of Memory Error" gets one reason, with the
				// token "insufficient memory", because that entry comes first in the table.
				alreadyExplained |= reason.getReasonText().equals(known[1]);
			}
			if (!alreadyExplained) {
				result.addCrashReason(new CrashReason(known[0], known[1]));
			}
		}
	}

	private static void recommend(HsErrPid hsErrPid) {
		FrameType frameType = hsErrPid.getProblematicFrameType();
		// Without a recognised frame type nothing is added, so the file ends up with no solutions.
		if (frameType == null) {
			return;
		}
		// Every FrameType constant has a case, so each known frame type produces exactly one
		// recommendation, including the frame text.
		switch (frameType) {
		case NATIVE_CODE:
			hsErrPid.addRecommendedSolutions("The crash happened in native code outside the JVM (" + hsErrPid.getProblematicFrame()
					+ "). Check, upgrade or remove the native library or JNI/agent code that frame belongs to.");
			break;
		case VM_CODE:
		case VM_GENERATED_CODE_STUB:
			hsErrPid.addRecommendedSolutions("The crash happened inside the JVM (" + hsErrPid.getProblematicFrame()
					+ "). Look at the current thread's stack for the Java code that called into it (e.g. sun.misc.Unsafe or JNI use) and upgrade to the latest JDK update.");
			break;
		case COMPILED_JAVA_CODE:
		case AOT_COMPILED_JAVA_CODE:
			hsErrPid.addRecommendedSolutions("The crash happened in JIT-compiled Java code (" + hsErrPid.getProblematicFrame()
					+ "). Upgrade to the latest JDK update; as a workaround the method can be excluded from compilation with -XX:CompileCommand=exclude,<class>::<method>.");
			break;
		case INTERPRETED_JAVA_CODE:
			hsErrPid.addRecommendedSolutions("The crash happened in interpreted Java code (" + hsErrPid.getProblematicFrame()
					+ "). Upgrade to the latest JDK update and check agents or libraries that modify bytecode.");
			break;
		}
	}
}
