/*
 * Lists formats that are recognised only so they can be rejected, keyed by extension. fromType
 * matches case-insensitively in declaration order and returns null for anything not listed, which
 * includes every ContentEncoding extension.
 */
package com.renvalor.util;

/**
 * Compressed file formats the program recognises but can't read.
 */
public enum ContentEncodingUnsupported {

	SEVEN_Z("7z"),
	RAR("rar"),
	XZ("xz"),
	LZMA("lzma"),
	BZ2("bz2"),
	LZ4("lz4"),
	ZSTD("zstd"),
	SZ("sz"),
	DEFLATE("deflate"),
	PIGZ("pigz"),
	TAR("tar");

	private final String fileExtension;

	ContentEncodingUnsupported(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String fileExtension() {
		return fileExtension;
	}

	/** The unsupported format of a file extension (without the dot, any case); null when it isn't one. */
	public static ContentEncodingUnsupported fromType(String extension) {
		if (extension == null) {
			return null;
		}
		// The whole remainder must match, so "tar" gives TAR while "tar.gz" gives null here.
		String ext = extension.startsWith(".") ? extension.substring(1) : extension;
		for (ContentEncodingUnsupported encoding : values()) {
			if (encoding.fileExtension.equalsIgnoreCase(ext)) {
				return encoding;
			}
		}
		return null;
	}
}
