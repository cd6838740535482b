/*
 * Stand-in for the heap engine's entry point com.eat.api.EATApplication (not served anywhere):
 * opens a heap dump file into a snapshot handle. It checks that the file is an HPROF heap dump
 * ("JAVA PROFILE 1.0.x" header), writes its one index file beside the dump, where the engine
 * leaves its index files (<dump>.index, holding the dump's identifier size), and hands back a
 * handle on it. The handle reads the dump through the served HPROF reader
 * (org.gridkit.jvmtool:hprof-heap) when asked.
 */
package com.eat.api;

import com.eat.exception.AnalysisException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.mat.snapshot.ISnapshot;
import org.netbeans.lib.profiler.heap.Heap;
import org.netbeans.lib.profiler.heap.HeapFactory;

public class EATApplication {

	private static final String HPROF_HEADER = "JAVA PROFILE 1.0.";

	/**
	 * Handle of an opened heap dump: its path and its options.
	 */
	public static class Snapshot implements ISnapshot {
		private final String path;
		private final Map<String, String> options;
		private final int identifierSize;
		private Heap heap;

		Snapshot(String path, Map<String, String> options, int identifierSize) {
			this.path = path;
			this.options = options;
			this.identifierSize = identifierSize;
		}

		public int getIdentifierSize() {
			return identifierSize;
		}

		/**
		 * The dump, read on first use.
		 */
		public synchronized Heap heap() {
			if (heap == null) {
				try {
					heap = HeapFactory.createFastHeap(new File(path));
				} catch (IOException e) {
					throw new AnalysisException("Failed to read heap dump " + path + ": " + e.getMessage());
				}
			}
			return heap;
		}

		public String getPath() {
			return path;
		}

		public Map<String, String> getOptions() {
			return options;
		}
	}

	public ISnapshot getSnapshot(String path, Map<String, String> options, boolean keepIndex) {
		byte[] header = new byte[HPROF_HEADER.length()];
		int identifierSize;
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			in.readFully(header);
			if (!HPROF_HEADER.equals(new String(header, StandardCharsets.US_ASCII))) {
				throw new AnalysisException("Not a HPROF heap dump: " + path);
			}
			while (in.readByte() != 0) {
				// rest of the version text
			}
			identifierSize = in.readInt();
		} catch (IOException e) {
			throw new AnalysisException("Not a HPROF heap dump: " + path + " (" + e + ")");
		}
		try {
			Files.writeString(Paths.get(path + ".index"), Integer.toString(identifierSize));
		} catch (IOException e) {
			throw new AnalysisException("Failed to write the index of " + path + " (" + e + ")");
		}
		return new Snapshot(path, options, identifierSize);
	}

	public static void disposeSnapshot(ISnapshot snapshot) {
		// a handle holds no open resources
	}
}
