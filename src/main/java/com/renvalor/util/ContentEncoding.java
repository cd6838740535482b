/*
 * Enumerates compressed formats, each with an extension and a MIME type, and maps extensions back
 * to constants. fromType does a linear, case-insensitive match in declaration order and returns
 * null instead of throwing, so callers must test the result. getSupportedEncodings joins the same
 * extensions in the same order.
 */
package com.renvalor.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Compressed file formats the program reads. fileExtension() gives the extension without the dot.
 */
public enum ContentEncoding {

	ZIP("zip", "application/zip"),
	GZ("gz", "application/gzip"),
	Z("z", "application/x-compress"),
	TAR_GZ("tar.gz", "application/x-gtar"),
	/**
	 * This has the same MIME type as TAR_GZ, so a MIME type alone can't tell the two apart.
	 */
	TGZ("tgz", "application/x-gtar");

	private final String fileExtension;
	private final String mimeType;

	ContentEncoding(String fileExtension, String mimeType) {
		this.fileExtension = fileExtension;
		this.mimeType = mimeType;
	}

	public String fileExtension() {
		return fileExtension;
	}

	public String mimeType() {
		return mimeType;
	}

	/** The encoding of a file extension (without the dot, any case); null when none matches. */
	public static ContentEncoding fromType(String extension) {
		if (extension == null) {
			return null;
		}
		// Only one leading dot is removed, so ".TAR.GZ" becomes "TAR.GZ" and matches TAR_GZ. A
		// compound extension must be given whole, since "gz" alone yields GZ.
		String ext = extension.startsWith(".") ? extension.substring(1) : extension;
		for (ContentEncoding encoding : values()) {
			if (encoding.fileExtension.equalsIgnoreCase(ext)) {
				return encoding;
			}
		}
		return null;
	}

	/** The supported extensions for messages, e.g. "zip, gz, z, tar.gz". */
	public static String getSupportedEncodings() {
		return Arrays.stream(values()).map(ContentEncoding::fileExtension).collect(Collectors.joining(", "));
	}
}
