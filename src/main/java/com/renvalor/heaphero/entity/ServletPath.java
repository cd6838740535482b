/*
 * Names the request paths the heap dump report serves and maps an incoming path string back to its
 * constant. Each constant stores one path, exposed through getRequestPath. getLineantValue
 * compares the given string, ignoring case, against each constant's path in a fixed if-else chain.
 * It returns the first match, or null when nothing matches.
 */
package com.renvalor.heaphero.entity;

public enum ServletPath {
	
	/**
	 * Paths do not always follow the constant names (SYS_PROPERTIES is "/system-properties",
	 * THREAD_BY_ID is "/get-thread-by-id"), so lookups must go through getLineantValue or
	 * getRequestPath, not valueOf.
	 */
	PROBLEM("/problem"),
	OVERVIEW("/overview"),
	LEAK_SUSPECT("/leak-suspect"),
	LEAK_SUSPECT_BY_INDEX("/leak-suspect-by-index"),
	TOP_CONSUMER("/top-consumer"),
	HISTOGRAM("/histogram"), 
	GC_ROOT("/gc-root"), 
	DOMINATOR_TREE_SUNSHINE("/dominator-tree-sunshine"),
	DOMINATOR_TREE("/dominator-tree"),
	D_CLASS("/d-class"), 
	CLASSLOADER("/classloader"),
	DIRECT_BYTE_BUFFER("/direct-byte-buffer"),
	SYS_PROPERTIES("/system-properties"),
	THREAD("/thread"),
	THREAD_BY_ID("/get-thread-by-id"),
	THREAD_STACKTRACE("/thread-stacktrace"),
	THREADS("/threads"),
	UNREACHABLE_OBJECT("/unreachable-object"), 
	OQL("/oql"), 
	HEAP_STATISTICS("/heap-statistics"), 
	D_STRING("/d-string"), 
	D_OBJECT("/d-object"), 
	D_PRIMITIVE_ARRAY("/d-primitive-array"), 
	I_COLLECTION("/i-collection"), 
	I_OBJECT_ARRAY("/i-object-array"), 
	I_PRIMITIVE_ARRAY("/i-primitive-array"), 
	OBJECT_HEADER("/object-header"), 
	BOXED_NUMBBER("/boxed-number"), 
	FINALIZATION("/finalization"), 
	HEAP_SETTINGS("/heap-settings"),
	
	/******** INSPECTOR SERVICES ********/
	INSPECTOR_OVERVIEW("/inspector-overview"),
	/**
	 * The inspector constants resolve the same way as the others, since getLineantValue checks
	 * each of them explicitly.
	 */
	INSPECTOR_FIELD("/inspector-field"),
	INSPECTOR_STATIC("/inspector-static"),
	INSPECTOR_VALUE("/inspector-value"),
	INSPECTOR_CLASS_HIERARCHY("/inspector-class-hierarchy"),

	/**
	 * The semicolon ends the constant list; a new constant also needs its own branch in
	 * getLineantValue, or that method returns null for its path.
	 */
	FILENAME("/filename");

	/**
	 * Set only by the constructor, so each constant's path is fixed.
	 */
	private String requestPath;

	private ServletPath(String path) {
		this.requestPath = path;
	}

	public String getRequestPath() {
		return this.requestPath;
	}

	/**
	 * Matching uses whole-string equalsIgnoreCase, so "/Leak-Suspect" resolves to LEAK_SUSPECT,
	 * while "/leak-suspect/" or a path with a query string does not match. Because the match is
	 * exact, "/thread" and "/threads" never collide despite the shared prefix. A null path fails
	 * every equalsIgnoreCase check and so returns null.
	 */
	public static ServletPath getLineantValue(String path) {

		// Order of the branches does not affect results, since no two constants share a path; each
		// branch is simply one more candidate.
		if (OVERVIEW.getRequestPath().equalsIgnoreCase(path)) {
			return OVERVIEW;
		} else if (LEAK_SUSPECT.getRequestPath().equalsIgnoreCase(path)) {
			return LEAK_SUSPECT;
		}else if (LEAK_SUSPECT_BY_INDEX.getRequestPath().equalsIgnoreCase(path)) {
			return LEAK_SUSPECT_BY_INDEX;
		}else if (TOP_CONSUMER.getRequestPath().equalsIgnoreCase(path)) {
			return TOP_CONSUMER;
		} else if (HISTOGRAM.getRequestPath().equalsIgnoreCase(path)) {
			return HISTOGRAM;
		} else if (GC_ROOT.getRequestPath().equalsIgnoreCase(path)) {
			return GC_ROOT;
		} else if (DOMINATOR_TREE.getRequestPath().equalsIgnoreCase(path)) {
			return DOMINATOR_TREE;
		} else if (DOMINATOR_TREE_SUNSHINE.getRequestPath().equalsIgnoreCase(path)) {
			return DOMINATOR_TREE_SUNSHINE;
		} else if (D_CLASS.getRequestPath().equalsIgnoreCase(path)) {
			return D_CLASS;
		} else if (CLASSLOADER.getRequestPath().equalsIgnoreCase(path)) {
			return CLASSLOADER;
		} else if (DIRECT_BYTE_BUFFER.getRequestPath().equalsIgnoreCase(path)) {
			return DIRECT_BYTE_BUFFER;
		} else if (SYS_PROPERTIES.getRequestPath().equalsIgnoreCase(path)) {
			return SYS_PROPERTIES;
		} else if (THREAD.getRequestPath().equalsIgnoreCase(path)) {
			return THREAD;
		} else if (THREAD_STACKTRACE.getRequestPath().equalsIgnoreCase(path)) {
			return THREAD_STACKTRACE;
		} else if (THREAD_BY_ID.getRequestPath().equalsIgnoreCase(path)) {
			return THREAD_BY_ID;
		} else if (UNREACHABLE_OBJECT.getRequestPath().equalsIgnoreCase(path)) {
			return UNREACHABLE_OBJECT;
		} else if (HEAP_STATISTICS.getRequestPath().equalsIgnoreCase(path)) {
			return HEAP_STATISTICS;
		} else if (D_STRING.getRequestPath().equalsIgnoreCase(path)) {
			return D_STRING;
		} else if (D_OBJECT.getRequestPath().equalsIgnoreCase(path)) {
			return D_OBJECT;
		} else if (D_PRIMITIVE_ARRAY.getRequestPath().equalsIgnoreCase(path)) {
			return D_PRIMITIVE_ARRAY;
		} else if (I_COLLECTION.getRequestPath().equalsIgnoreCase(path)) {
			return I_COLLECTION;
		} else if (I_OBJECT_ARRAY.getRequestPath().equalsIgnoreCase(path)) {
			return I_OBJECT_ARRAY;
		} else if (I_PRIMITIVE_ARRAY.getRequestPath().equalsIgnoreCase(path)) {
			return I_PRIMITIVE_ARRAY;
		} else if (OBJECT_HEADER.getRequestPath().equalsIgnoreCase(path)) {
			return OBJECT_HEADER;
		} else if (BOXED_NUMBBER.getRequestPath().equalsIgnoreCase(path)) {
			return BOXED_NUMBBER;
		} else if (FINALIZATION.getRequestPath().equalsIgnoreCase(path)) {
			return FINALIZATION;
		} else if (HEAP_SETTINGS.getRequestPath().equalsIgnoreCase(path)) {
			return HEAP_SETTINGS;
		} else if (HEAP_STATISTICS.getRequestPath().equalsIgnoreCase(path)) {
			return HEAP_STATISTICS;
		} else if (INSPECTOR_OVERVIEW.getRequestPath().equalsIgnoreCase(path)) {
			return INSPECTOR_OVERVIEW;
		} else if (INSPECTOR_FIELD.getRequestPath().equalsIgnoreCase(path)) {
			return INSPECTOR_FIELD;
		} else if (INSPECTOR_STATIC.getRequestPath().equalsIgnoreCase(path)) {
			return INSPECTOR_STATIC;
		} else if (INSPECTOR_VALUE.getRequestPath().equalsIgnoreCase(path)) {
			return INSPECTOR_VALUE;
		} else if (INSPECTOR_CLASS_HIERARCHY.getRequestPath().equalsIgnoreCase(path)) {
			return INSPECTOR_CLASS_HIERARCHY;
		} else if (PROBLEM.getRequestPath().equalsIgnoreCase(path)) {
			return PROBLEM;
		} else if (FILENAME.getRequestPath().equalsIgnoreCase(path)) {
			return FILENAME;
		}else if (OQL.getRequestPath().equalsIgnoreCase(path)) {
			return OQL;
		} else if (THREADS.getRequestPath().equalsIgnoreCase(path)) {
			return THREADS;
		}
		// Callers must handle null here, which covers unknown, empty and null paths alike.
		return null;
	}
}
