/*
 * Turns the stream of a stored file into its text lines, choosing the decoder from the lower-cased
 * extension of the path: ".gz" is gunzipped, ".zip" unzipped and anything else read as is.
 * readStorageFileContents returns one file's lines (the first file entry of a zip), and
 * readStorageZipFileWithMultipleEntries returns one list per file entry. Both decode UTF-8 through
 * readLines. The caller owns the stream: only the multi-entry method closes it, and only when
 * asked.
 */
package com.renvalor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the lines of a stored file from its stream; the path's extension tells whether it is a
 * gzip or zip file.
 */
public class StorageFileReadHelper {

	private static final Logger s_logger = LogManager.getLogger(StorageFileReadHelper.class);

	public static final String ZIP_EXTENSION = ".zip";
	public static final String GZ_EXTENSION = ".gz";

	/**
	 * Lines of a plain or gzip file, or of the first entry of a zip file. Null when the stream
	 * can't be read.
	 */
	public static List<String> readStorageFileContents(InputStream is, String filePath) {
		try {
			// A null path throws here, is caught below, and gives null.
			String path = filePath.toLowerCase();
			// ".gz" is tested first, so a ".tar.gz" path is read as gzip and not unpacked as a
			// tar.
			if (path.endsWith(GZ_EXTENSION)) {
				return readLines(new GZIPInputStream(is));
			}
			if (path.endsWith(ZIP_EXTENSION)) {
				ZipInputStream zis = new ZipInputStream(is);
				ZipEntry entry = zis.getNextEntry();
				// Directory entries are skipped; only the first file entry is read and any later
				// ones are ignored.
				while (entry != null && entry.isDirectory()) {
					entry = zis.getNextEntry();
				}
				// A zip with no file entry gives an empty list, not null, so null always means a
				// read failure.
				return entry == null ? new ArrayList<>() : readLines(zis);
			}
			return readLines(is);
		} catch (Exception e) {
			s_logger.error("Failed to read " + filePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * The lines of every file entry of a zip file, one list per entry. For a path that is not a
	 * zip file the stream is left unread and an empty list returned.
	 */
	public static List<List<String>> readStorageZipFileWithMultipleEntries(InputStream is, String filePath,
			Boolean closeStream) {
		List<List<String>> entries = new ArrayList<>();
		// filePath must not be null, since this check runs before the try.
		if (!filePath.toLowerCase().endsWith(ZIP_EXTENSION)) {
			return entries;
		}
		try {
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry;
			// Each getNextEntry moves the stream to the next entry, and readLines stops at the end
			// of the current one, so each list holds exactly one entry.
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					entries.add(readLines(zis));
				}
			}
			if (Boolean.TRUE.equals(closeStream)) {
				// Closing the zip stream also closes the stream passed in.
				zis.close();
			}
		} catch (Exception e) {
			// On a failure the lists read so far are returned, so a partly read zip gives a
			// shorter result rather than null.
			s_logger.error("Failed to read zip entries of " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
		return entries;
	}

	/**
	 * Reads to the end of the stream (or zip entry) without closing it.
	 */
	private static List<String> readLines(InputStream is) throws IOException {
		List<String> lines = new ArrayList<>();
		// The reader is not closed, because closing it would close the zip stream and lose the
		// remaining entries.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}
}
