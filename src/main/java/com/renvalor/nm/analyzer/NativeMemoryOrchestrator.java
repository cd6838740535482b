/*
 * Takes a parsed NativeMemory model, along with a file path and an original file name, and
 * produces a NativeMemoryAnalysisResult from them.
 */
package com.renvalor.nm.analyzer;

import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;

public class NativeMemoryOrchestrator {

	public NativeMemoryAnalysisResult analyze(NativeMemory nativeMemory, String filePath, String originalFileName) {
		return null;
	}
}
