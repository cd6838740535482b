/*
 * Enumerates the uncompressed file extensions an upload may have, and lists them for user
 * messages.
 */
package com.renvalor.util;

import java.util.Arrays;

/**
 * Plain (uncompressed) file types an upload may hold.
 */
public enum SupportedFileType {

	TXT("txt"),
	LOG("log"),
	JSON("json"),
	XML("xml"),
	CSV("csv"),
	OUT("out"),
	HPROF("hprof");

	private final String fileExtension;

	SupportedFileType(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String fileExtension() {
		return fileExtension;
	}

	/** The extensions, each followed by ", " so the compressed formats can be appended in messages. */
	public static String getSupportedEncodings() {
		StringBuilder sb = new StringBuilder();
		// values() follows declaration order, giving "txt, log, json, xml, csv, out, hprof, " with
		// the trailing separator kept.
		Arrays.stream(values()).forEach(t -> sb.append(t.fileExtension).append(", "));
		return sb.toString();
	}
}
