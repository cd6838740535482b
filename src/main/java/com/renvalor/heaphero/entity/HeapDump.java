/*
 * Immutable holder: the path, name and statistics are final, set once in the constructor, and have
 * no setters. HDAnalysisOrchestrator reads the stats and the file name, and the path is exposed
 * through getFilePath.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.heaphero.superpower.stats.HeapStats;

/**
 * A heap dump read for the first version of the report: its file, the name it was uploaded
 * under and its statistics.
 */
public class HeapDump {

	private final String filePath;
	private final String fileName;
	private final HeapStats stats;

	public HeapDump(String filePath, String fileName, HeapStats stats) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.stats = stats;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public HeapStats getStats() {
		return stats;
	}
}
