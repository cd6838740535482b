/*
 * Classifies an uploaded file by the extension after its last dot. The extension is looked up in
 * ContentEncoding or ContentEncodingUnsupported for compressed formats, or matched against the
 * heap dump extensions.
 */
package com.renvalor.util;

/**
 * Checks of an uploaded file's name against the formats the program reads.
 */
public class UnCompressUtil {

	/** Heap dump formats: they hold no GC log or thread dump. */
	private static final String[] HEAP_DUMP_EXTENSIONS = { "hprof", "phd", "bin" };

	private static String extension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = fileName.lastIndexOf('.');
		// Only the last part counts: "a.tar.gz" gives "gz" and "README" gives null, with the case
		// kept.
		return index < 0 ? null : fileName.substring(index + 1);
	}

	/** true for a compressed format the program can't read (7z, rar, xz ...). */
	public static boolean isUnsupportedCompressedFormat(String fileName) {
		return ContentEncodingUnsupported.fromType(extension(fileName)) != null;
	}

	/** true for a compressed format the program reads (zip, gz, z, tar.gz). */
	public static boolean isSupportedCompressedFormat(String fileName) {
		return ContentEncoding.fromType(extension(fileName)) != null;
	}

	/** true for a heap dump, which a GC log or thread dump upload can't be. */
	public static boolean isUnSupportedFormat(String fileName) {
		String ext = extension(fileName);
		if (ext == null) {
			return false;
		}
		for (String heap : HEAP_DUMP_EXTENSIONS) {
			// Compared without case, so "DUMP.HPROF" counts.
			if (heap.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}
}
