/*
 * Resolves every path from the uploadDir system property, which is read anew on each call, and
 * does the file work for uploads and configuration. generateFilePath gives an upload a prefixed
 * path, archiveFile later gzips it into the archived tree and removes the raw file, and the
 * archive can then be mirrored into the shared tree. Readers decompress by file name, using
 * GZIPInputStream for ".gz" and ZipFile for ".zip". Configuration is read from the root, with the
 * classpath or remote storage as alternatives, and a missing file mostly yields null or empty
 * Properties rather than an exception.
 */
package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files and directories of the program.
 * <p>
 * Layout under -DuploadDir (the root): raw uploads in {@code <root>/current/<yyyy-M-dd>/}, archived
 * (gzipped) uploads in {@code <root>/archived/<yyyy-M-dd>/}, shared copies in {@code <root>/shared/},
 * incidents in {@code <root>/ycrash} and M3 data in {@code <root>/ycrash-m3}. Configuration files
 * (storage.xml, mail.xml, *.json settings, version.txt ...) are read from the root itself.
 * Uploaded files are named {@code <unique-prefix>--<original name>}.
 */
public class FileUtil {

	private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

	public static final String UPLOAD_DIR = "uploadDir";
	public static final String CURRENT = "current";
	public static final String ARCHIVED = "archived";
	public static final String SHARED = "shared";
	public static final String YCRASH = "ycrash";
	public static final String YCRASH_M3 = "ycrash-m3";
	public static final String NAME_DELIMITER = "--";
	public static final int NAME_DELIMITER_LEN = NAME_DELIMITER.length();
	public static final String GZ_EXTENSION = ".gz";
	/**
	 * Named value for the closeStream argument of isBinaryFile.
	 */
	public static final boolean CLOSE_STREAM = Boolean.TRUE;

	public static final String PAYMENT_PROPERTIES = "payment.xml";
	public static final String SNOW_PROPERTIES = "snow.xml";
	public static final String MAIL_PROPERTIES = "mail.xml";
	public static final String CONNECTOR_PROPERTIES = "mssql-connector.xml";
	public static final String GCS_STORAGE_PROPERTIES = "storage-gcs.json";
	public static final String VERSION_FILE = "version.txt";

	/**
	 * The month has no leading zero but the day has one, so folder names are not of fixed width.
	 */
	private static final String DATE_DIR_FORMAT = "yyyy-M-dd";
	private static final int BINARY_SAMPLE_SIZE = 1024;

	/* ---------------------------------- directories ---------------------------------- */

	/** The root given by -DuploadDir; null when unset. */
	public static String getRootDir() {
		// The property is read on every call, so a value set after startup takes effect at once. A
		// value that StringUtil.isValid rejects counts as unset.
		String root = System.getProperty(UPLOAD_DIR);
		return StringUtil.isValid(root) ? root : null;
	}

	private static String underRoot(String name) {
		String root = getRootDir();
		if (root == null) {
			return null;
		}
		// A separator is added only when the root lacks one, so both "/data" and "/data/" give
		// "/data/current".
		return root.endsWith(File.separator) ? root + name : root + File.separator + name;
	}

	/** Raw-upload directory: {@code <uploadDir>/current}; null when -DuploadDir is unset. */
	public static String getUploadDir() {
		return underRoot(CURRENT);
	}

	/** The absolute path of -DuploadDir; null when unset. */
	public static String getUploadDirAbsFilePath() {
		String root = getRootDir();
		return root == null ? null : new File(root).getAbsolutePath();
	}

	/** Archived uploads, ending with the separator: callers append relative paths to it. */
	public static String getArchivedDir() {
		// This never returns null: with no root, the concatenation yields the text "null" followed
		// by the separator.
		return underRoot(ARCHIVED) + File.separator;
	}

	/** Shared copies of archived uploads, ending with the separator. */
	public static String getSharedDir() {
		return underRoot(SHARED) + File.separator;
	}

	public static String getYcrashDir() {
		return underRoot(YCRASH);
	}

	public static String getM3Dir() {
		return underRoot(YCRASH_M3);
	}

	private static String dateDir() {
		return new SimpleDateFormat(DATE_DIR_FORMAT).format(new Date());
	}

	private static String uniqueName(String fileName) {
		// Eight hex characters of a random UUID, then "--", then only the last path segment of the
		// given name. For example, "C:\logs\gc.log" becomes "1a2b3c4d--gc.log".
		return UUID.randomUUID().toString().substring(0, 8) + NAME_DELIMITER + extractFileName(fileName);
	}

	/** A new path in today's raw-upload directory for an uploaded file; the directory is created. */
	public static String generateFilePath(String originalFileName) {
		String dir = getUploadDir() + File.separator + dateDir();
		createDirectory(dir);
		return dir + File.separator + uniqueName(originalFileName);
	}

	/** A new path in today's archived directory for an uploaded file; the directory is created. */
	public static String generateArchivedFilePath(String fileName) {
		String dir = getArchivedDir() + dateDir();
		createDirectory(dir);
		return dir + File.separator + uniqueName(fileName);
	}

	/** Where a graph image is kept when there is no remote storage: {@code <uploadDir>/current/<subFolder>/<name>}. */
	public static String generateGraphImageEnterpriseFilePath(String fileName, String subFolder) {
		return getUploadDir() + File.separator + subFolder + File.separator + fileName;
	}

	/** The file name alone, without any directory (both '/' and '\' are taken as separators). */
	public static String extractFileName(String filePath) {
		if (filePath == null) {
			return null;
		}
		// Whichever separator comes last wins: "a/b\c.txt" gives index 3 and "c.txt". With no
		// separator the index is -1 and the whole string is returned.
		int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		return filePath.substring(index + 1);
	}

	/**
	 * Moves an uploaded file gzipped into today's archived directory and returns the archived path.
	 * When the file can't be archived, the given path is returned.
	 */
	public static String archiveFile(String filePath) {
		if (filePath == null || !new File(filePath).exists()) {
			return filePath;
		}
		String dir = getArchivedDir() + dateDir();
		createDirectory(dir);
		// No new prefix is added here because the upload's name already carries one. An existing
		// file with the same name in that folder is overwritten.
		String archivedPath = dir + File.separator + extractFileName(filePath) + GZ_EXTENSION;
		try (InputStream in = new FileInputStream(filePath);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(archivedPath))) {
			IOUtils.copy(in, out);
		} catch (IOException e) {
			s_logger.error("Failed to archive " + filePath + ": " + ExceptionUtil.getDetails(e));
			// The raw file stays in place and its path is returned, so the caller still has the
			// data.
			return filePath;
		}
		// This runs only after try-with-resources has closed the gzip stream, so the archive is
		// complete before the original is removed.
		delete(filePath);
		return archivedPath;
	}

	/** Copies an archived file to the shared directory (same relative path); returns the shared path. */
	public static String copyFileToSharedDrive(String archivedFilePath) throws IOException {
		// The prefix is swapped only where the path contains getArchivedDir(). The part below it,
		// the date folder and the name, is kept.
		String sharedPath = archivedFilePath.replace(getArchivedDir(), getSharedDir());
		File shared = new File(sharedPath);
		createDirectory(shared.getParent());
		Files.copy(new File(archivedFilePath).toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return sharedPath;
	}

	/* ---------------------------------- file operations ---------------------------------- */

	public static boolean exists(String fileName) {
		// The name is taken relative to the upload root, not as a free path.
		String path = configFilePath(fileName);
		return path != null && new File(path).exists();
	}

	public static void createDirectory(String dir) {
		if (dir != null) {
			// mkdirs also creates missing parents. An existing folder is left alone, and a failure
			// goes unreported.
			new File(dir).mkdirs();
		}
	}

	/** Deletes a file, or a directory with everything below it. */
	public static boolean delete(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		// deleteQuietly removes directories recursively and reports failure as false instead of
		// throwing.
		return FileUtils.deleteQuietly(file);
	}

	private static InputStream open(String filePath) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(filePath));
		// The choice rests on the ".gz" suffix exactly as written, case-sensitively, and not on
		// the file's content.
		if (filePath.endsWith(GZ_EXTENSION)) {
			return new GZIPInputStream(in);
		}
		return in;
	}

	/** The lines of a text file (gzipped when it ends with .gz, the first entry of a .zip). */
	public static List<String> readFileContents(String filePath) {
		try {
			// Case is ignored here, so "LOG.ZIP" is read as a zip too.
			if (filePath.toLowerCase().endsWith(".zip")) {
				List<List<String>> entries = readCompressedFileWithMultipleEntries(filePath);
				// Only the first file entry is used, and a zip with no files gives an empty list.
				return entries.isEmpty() ? new ArrayList<>() : entries.get(0);
			}
			try (InputStream in = open(filePath)) {
				// All text read here is assumed to be UTF-8.
				return IOUtils.readLines(in, StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to read " + filePath, e);
		}
	}

	public static String readFileContentsAsSingleString(String filePath) {
		return String.join("\n", readFileContents(filePath));
	}

	/** true when the file is a zip holding more than one file. */
	public static boolean isCompressedFileWithMultipleEntries(String filePath) {
		try (ZipFile zip = new ZipFile(filePath)) {
			// Folder entries don't count. A file that isn't a readable zip gives false instead of
			// an error.
			return zip.stream().filter(e -> !e.isDirectory()).count() > 1;
		} catch (IOException e) {
			return false;
		}
	}

	/** The lines of each file in a zip, in entry order; null when the zip can't be read. */
	public static List<List<String>> readCompressedFileWithMultipleEntries(String filePath) {
		List<List<String>> result = new ArrayList<>();
		try (ZipFile zip = new ZipFile(filePath)) {
			// Each file entry is read whole into memory as one list of lines, and folder entries
			// are skipped.
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				if (entry.isDirectory()) {
					continue;
				}
				try (InputStream in = zip.getInputStream(entry)) {
					result.add(IOUtils.readLines(in, StandardCharsets.UTF_8));
				}
			}
			return result;
		} catch (IOException e) {
			s_logger.error("Failed to read zip " + filePath + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/** true when the first bytes of the file hold a NUL or other non-text control characters. */
	public static boolean isBinaryFile(File file, boolean closeStream) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] sample = new byte[BINARY_SAMPLE_SIZE];
			int read = in.read(sample);
			int control = 0;
			for (int i = 0; i < read; i++) {
				// Masks the signed byte to the range 0 to 255 so the comparisons below work.
				int b = sample[i] & 0xFF;
				if (b == 0) {
					return true;
				}
				// Tab, line feed, vertical tab, form feed and carriage return (0x09 to 0x0D) are
				// allowed, and every other byte below 0x20 counts as control. Bytes from 0x80
				// upward don't count, so UTF-8 text passes.
				if (b < 0x09 || (b > 0x0D && b < 0x20)) {
					control++;
				}
			}
			// The file counts as binary when more than a tenth of the sample is control bytes. 101
			// of 1000 gives 1010 > 1000, which is true; 100 of 1000 gives false. An empty file
			// reads -1 and gives false.
			return read > 0 && control * 10 > read;
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}

	public static void write(String path, File file) throws IOException {
		createDirectory(new File(path).getParent());
		Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void write(String path, InputStream is) throws IOException {
		createDirectory(new File(path).getParent());
		// Takes ownership of the caller's stream and closes it once the copy is done.
		try (InputStream in = is) {
			Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Writes the lines to the file, replacing what it held. */
	public static void writeReport(String path, List<String> content) throws IOException {
		createDirectory(new File(path).getParent());
		// The default open options create the file or truncate an existing one.
		Files.write(new File(path).toPath(), content, StandardCharsets.UTF_8);
	}

	/** Appends the lines to the file, creating it when missing; a failure is logged. */
	public static void writeOrAppend(String path, List<String> content) {
		try {
			createDirectory(new File(path).getParent());
			Files.write(new File(path).toPath(), content, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			s_logger.error("Failed to write: " + path + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/** Adds the absolute path of every file below the directory to the list. */
	public static void listFilesRecursively(String path, List<String> result) {
		File[] children = new File(path).listFiles();
		// listFiles gives null for a missing path or a non-directory, and then nothing is added.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				listFilesRecursively(child.getAbsolutePath(), result);
			} else {
				result.add(child.getAbsolutePath());
			}
		}
	}

	/* ---------------------------------- configuration ---------------------------------- */

	/** Configuration files live in the upload root, e.g. {@code <uploadDir>/storage.xml}. */
	public static String configFilePath(String fileName) {
		return underRoot(fileName);
	}

	/** A configuration file from the upload root, else the classpath resource of that name; null when neither exists. */
	public static InputStream getInputStream(String fileName) throws IOException {
		String path = configFilePath(fileName);
		// A file in the root wins over a classpath resource of the same name. The caller closes
		// the returned stream.
		if (path != null && new File(path).isFile()) {
			return new FileInputStream(path);
		}
		return FileUtil.class.getClassLoader().getResourceAsStream(fileName);
	}

	/** An XML properties file from the upload root; null when it is missing or can't be read. */
	public static Properties loadProperties(String fileName) {
		String path = configFilePath(fileName);
		if (path == null || !new File(path).isFile()) {
			// Logged at info level because a missing optional file is not an error here.
			s_logger.info(fileName + " is not present in the upload directory");
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			Properties properties = new Properties();
			// Expects the XML properties format, so a key=value text file fails here and yields
			// null.
			properties.loadFromXML(in);
			return properties;
		} catch (Exception e) {
			s_logger.error("Failed to load " + path + ": " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	private static Properties loadPropertiesOrEmpty(String fileName) {
		Properties properties = loadProperties(fileName);
		// Callers get an empty set instead of null, so getProperty simply returns null for every
		// key.
		return properties != null ? properties : new Properties();
	}

	/** The text of a (JSON) configuration file from the upload root; null when it is missing. */
	public static String loadPropertiesBF(String fileName) {
		String path = configFilePath(fileName);
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// Every line, the last included, ends with '\n', so CRLF line endings come back as
				// LF.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} catch (IOException e) {
			s_logger.error("Failed to read " + path + ": " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * The result is the file's text, or null, typed as Object.
	 */
	public static Object loadGCSStorageProperties() {
		return loadPropertiesBF(GCS_STORAGE_PROPERTIES);
	}

	public static Properties loadPaymentProperties() {
		return loadPropertiesOrEmpty(PAYMENT_PROPERTIES);
	}

	public static Properties loadSnowProperties() {
		return loadPropertiesOrEmpty(SNOW_PROPERTIES);
	}

	public static Properties loadMailProperties() {
		return loadPropertiesOrEmpty(MAIL_PROPERTIES);
	}

	public static Properties loadConnectorProperties() {
		return loadPropertiesOrEmpty(CONNECTOR_PROPERTIES);
	}

	/** version.txt ("label: version") from the upload root, else from the classpath. */
	public static String loadVersionFile() throws IOException {
		try (InputStream in = getInputStream(VERSION_FILE)) {
			// getInputStream gives null when neither the root nor the classpath has the file.
			if (in == null) {
				throw new IOException(VERSION_FILE + " not found");
			}
			return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
		}
	}

	/** An XML properties file from the configured remote storage bucket; null when none is configured or it can't be read. */
	public static Properties loadFromRemoteStorage(String fileName) {
		try {
			if (!StorageConfigurations.isStorageConfigured()) {
				return null;
			}
			InputStream in = StorageUtil.getReader().getStorageInputStream(StorageConfigurations.bucketName(), fileName);
			// Closing the wrapping stream also closes the storage stream beneath it.
			try (InputStream plain = decryptingConfigurationFile(fileName, in)) {
				Properties properties = new Properties();
				properties.loadFromXML(plain);
				return properties;
			}
		} catch (Exception e) {
			// Every failure, from missing configuration to a missing object or bad XML, ends here
			// as null.
			s_logger.info("Failed to read " + fileName + " from remote storage: " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * A configuration file read from remote storage. Plain files (XML or JSON text) are passed
	 * through; an encrypted file is refused with an IOException, since this program holds no
	 * decoder for it.
	 */
	public static InputStream decryptingConfigurationFile(String fileName, InputStream in) throws IOException {
		if (in == null) {
			throw new IOException(fileName + ": no content");
		}
		BufferedInputStream bin = new BufferedInputStream(in);
		// Marks the start so that, after reset, the bytes read while sniffing are handed back to
		// the reader.
		bin.mark(16);
		int c;
		do {
			c = bin.read();
		} while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xEF || c == 0xBB || c == 0xBF);
		bin.reset();
		// '<' starts XML and '{' or '[' starts JSON; only these pass through.
		if (c == '<' || c == '{' || c == '[') {
			return bin;
		}
		bin.close();
		throw new IOException(fileName + " is not a plain configuration file; encrypted configuration is not supported");
	}
}
