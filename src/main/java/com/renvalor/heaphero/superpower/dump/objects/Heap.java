/*
 * Opens an HPROF heap dump through the NetBeans profiler heap library, first checking that the
 * file starts with the HPROF header text so that an unrelated file fails at once with
 * DumpCorruptedException. The constructor also collects every thread-object GC root into
 * threadStacksTable. Statistics code registers objects with addToObjTable and keeps only the
 * returned int index. getObjectForObjTableIdx later wraps the stored Instance in a new JObject;
 * the table only grows, so an index stays valid for the Heap's lifetime.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.HeapFactory;
import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/**
 * A heap dump (HPROF) opened for reading, with its object table (objects the statistics refer to
 * by index) and its thread stacks.
 */
public class Heap {

	/**
	 * Only this many leading bytes are compared, so any text after the final dot of the header
	 * passes the check.
	 */
	private static final String HPROF_HEADER = "JAVA PROFILE 1.0.";

	public final org.netbeans.lib.profiler.heap.Heap dump;
	public final StringReader stringReader = new StringReader();
	public final List<HeapGCRoot> threadStacksTable = new ArrayList<>();
	private final List<Instance> objTable = new ArrayList<>();

	public Heap(String path) throws DumpCorruptedException {
		checkHeader(path);
		try {
			dump = HeapFactory.createHeap(new File(path));
		} catch (IOException | RuntimeException e) {
			throw new DumpCorruptedException("Failed to read the heap dump " + path + ": " + e.getMessage(), e);
		}
		for (GCRoot root : dump.getGCRoots()) {
			if (root instanceof ThreadObjectGCRoot) {
				threadStacksTable.add(new HeapGCRoot.JavaLocal(root, (ThreadObjectGCRoot) root));
			}
		}
	}

	private static void checkHeader(String path) throws DumpCorruptedException {
		byte[] header = new byte[HPROF_HEADER.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			// A file shorter than the header makes readFully throw EOFException, which is an
			// IOException, so the file is reported as not a heap dump.
			in.readFully(header);
		} catch (IOException e) {
			throw new DumpCorruptedException("Not a HPROF heap dump: " + path, e);
		}
		if (!HPROF_HEADER.equals(new String(header, StandardCharsets.US_ASCII))) {
			throw new DumpCorruptedException("Not a HPROF heap dump: " + path);
		}
	}

	/**
	 * Puts the object into the object table and returns its index there.
	 */
	public int addToObjTable(Instance instance) {
		objTable.add(instance);
		// The index is the slot just filled: the first object added gets 0 and the second gets 1.
		return objTable.size() - 1;
	}

	public JObject getObjectForObjTableIdx(int idx) {
		return new JObject(objTable.get(idx));
	}
}
