/*
 * Wraps an uploaded dump in a HeapDump, reading the file at filePath into HeapStats while the call
 * runs.
 */
package com.renvalor.heaphero.parser;

import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.Storage;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads an uploaded heap dump for the first version of the report.
 */
public class HDParserOrchestrator {

	/**
	 * The Flags are fixed to "1.0" and true, whereas SuperPowerParser.readHeapStats passes "2.0"
	 * and the metadata's web flag; a DumpCorruptedException from reading goes to the caller.
	 */
	public HeapDump parse(HttpServletRequest request, String filePath, String fileName, Storage storage) throws DumpCorruptedException {
		return new HeapDump(filePath, fileName, new HeapStats(new Heap(filePath), new Flags("1.0", true)));
	}
}
