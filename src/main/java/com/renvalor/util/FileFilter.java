/*
 * Lists the directory through File.list with a filter that keeps only plain files whose names
 * contain the token, so a folder with a matching name is dropped. The token must not be null,
 * because contains would throw.
 */
package com.renvalor.util;

import java.io.File;

/**
 * Lists the files of a directory whose names contain a token.
 */
public class FileFilter {

	/** Names of the files (not folders) in the directory that contain the token; null when it isn't a directory. */
	public static String[] filterFiles(String dir, String token) {
		File directory = new File(dir);
		return directory.list((parent, name) -> name.contains(token) && new File(parent, name).isFile());
	}
}
