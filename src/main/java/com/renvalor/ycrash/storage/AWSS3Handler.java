/*
 * Stores and reads an organisation's files in an S3 bucket whose name is recomputed on every call
 * from App.getApp() and the held Org, so each method is a thin wrapper over the StorageReader and
 * StorageWriter that StorageUtil hands out. Text moves as lists of lines: read returns them,
 * oneLine joins them, and create uploads the joined bytes, while createOrAppend chains read, list
 * extension and create. Listing methods return object keys, and keys ending in SEP act as folder
 * markers that filterLeafDirectories and deleteFolder treat specially. Most methods log failures
 * and return null, false or 0 instead of throwing.
 */
package com.renvalor.ycrash.storage;

import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3ClientFactory;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSS3Handler extends YCS3FormBuilder implements StorageHandler {

	public static final Logger s_logger = LogManager.getLogger(AWSS3Handler.class);

	public static final String SEP = "/";
	/**
	 * Length of SEP (1), passed with SEP to StringParserUtil.ploughTillLastIndex when
	 * extractDirectories maps file keys.
	 */
	public static final int SEP_LEN = SEP.length();
	/**
	 * Organisation used with App.getApp() to resolve the bucket name; createEmptyFolder is the
	 * only operation that takes its bucket from the caller instead.
	 */
	private Org org;

	public AWSS3Handler(Org org) {
		this.org = org;
	}

	@Override
	public String separator() {
		return SEP;
	}

	@Override
	public String ycRootDir() {
		return ROOT_DIR;
	}

	@Override
	public String m3RootDir() {
		return M3_DIR;
	}

	/**
	 * Top-level key prefixes returned by ycRootDir and m3RootDir; defaultOU lists the first level
	 * under ROOT_DIR.
	 */
	public static final String ROOT_DIR = "ycrash";
	public static final String M3_DIR = "ycrash-m3";

	@Override
	public boolean doesFileExist(String filePath)
	{
		// Any exception, including a failure to reach the bucket, is reported as false, so callers
		// cannot tell an error from a missing object.
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), filePath);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean doesFolderExist(String folderPath) {
		// Lists with a client from S3ClientFactory rather than the StorageUtil reader; the prefix
		// counts as a folder when at least one key comes back, and exceptions are not caught here.
		ListObjectsV2Result result = S3ClientFactory.withEndPointURL().listObjectsV2(S3FormBuilder.getBucketName(App.getApp(), org), folderPath);
		return result.getKeyCount() > 0;
	}

	@Override
	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		StorageReader reader = StorageUtil.getReader();
		List<String> listings = reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), parentDir);
		List<String> leafDirectories = filterLeafDirectories(listings);
		// A null result, from an empty listing or a filtering error, leaves allDirs unchanged.
		if (leafDirectories != null) {
			allDirs.addAll(leafDirectories);
		}
	}

	/**
	 * Reduces a flat key listing to directories that hold files and have no deeper file-holding
	 * directory below them; returns null for a null or empty listing or when filtering throws, and
	 * an empty list when every key ends in SEP.
	 */
	protected static List<String> filterLeafDirectories(List<String> listings) {
		try {
			if (listings == null || listings.size() == 0) {
				return null;
			}
			// First filter out file paths
			List<String> files = new ArrayList<>(listings.size());
			Iterator<String> iterator = listings.iterator();
			while (iterator.hasNext()) {
				String listing = iterator.next();
				// Keys ending in SEP are folder markers and are skipped, so a folder with no files
				// under it produces no entry.
				if (!listing.endsWith(SEP)) {
					files.add(listing);
				}
			}

			// Now filter one level up and remove those paths that contain other longer paths as subsets
			List<String> leafDirectories = new ArrayList<>(files.size());
			// Each file key is mapped through ploughTillLastIndex with SEP, one entry per file in
			// listing order; repeated entries collapse in the loop below.
			List<String> directories = extractDirectories(files);
			// Each entry is removed before its check, so it is compared with the entries after it
			// and with the leaves kept before it. A directory is dropped when any of them contains
			// it as a substring: for ["x/a", "x/a/b"] or ["x/a/b", "x/a"], "x/a" is dropped and
			// "x/a/b" kept. Duplicate directories collapse to one copy.
			iterator = directories.iterator();
			while (iterator.hasNext()) {
				String dir = iterator.next();
				iterator.remove();
				if (!isPathPresent(dir, directories) && !isPathPresent(dir, leafDirectories)) {
					leafDirectories.add(dir);
				}
			}
			return leafDirectories;

		} catch (Exception e) {
			s_logger.error("Failed to filter leaf directories: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static List<String> extractDirectories(List<String> files) {
		List<String> directories = new ArrayList<>(files.size());
		for (String file: files) {
			directories.add(StringParserUtil.ploughTillLastIndex(file, SEP, SEP_LEN));
		}
		return directories;
	}

	private static boolean isPathPresent(String aListing, List<String> listings)
	{
		// Reports whether any entry of listings contains aListing as a substring; a null or empty
		// list, or an aListing that StringUtil.isValid rejects, gives false.
		if (listings == null || listings.size() == 0 || !StringUtil.isValid(aListing)) {
			return Boolean.FALSE;
		}

		for (String listing : listings)
		{
			// Plain substring matching, not segment matching: "x/a" is also found inside "x/ab",
			// so filterLeafDirectories given ["x/a", "x/ab"] keeps only "x/ab".
			if (listing.contains(aListing)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public String defaultOU() {
		s_logger.info("S3 handler defaultOU invoked...");
		// A valid licensee name from YCRemoteCaptureServlet is returned without touching the
		// bucket.
		String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();
		s_logger.info("licenseFileOU - " + licenseFileOU);

		if (StringUtil.isValid(licenseFileOU)) {
			return licenseFileOU;
		}

		StorageReader reader = StorageUtil.getReader();
		List<String> listings = reader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), ycRootDir());
		for (String listing : listings) {
			// Keys containing "entity", "null" or "yc-public" anywhere are skipped; the first
			// other key in listing order decides the result.
			if (listing.contains("entity") || listing.contains("null") || listing.contains("yc-public")) {
				continue;
			}
			String[] pathElements = listing.split(SEP);
			// Trailing empty strings are dropped by split, so "ycrash/ou1/" yields ["ycrash",
			// "ou1"] and "ou1" is returned.
			return pathElements[pathElements.length - 1];
		}

		// Reached only when no usable key exists, so the licensee value that failed
		// StringUtil.isValid is returned as is.
		return licenseFileOU;
	}

	@Override
	public List<String> read(String storagePath) {
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.readStorageFileContents(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			// Null signals failure; createOrAppend checks for it so it does not overwrite content
			// it could not read.
			return null;
		}
	}

	@Override
	public InputStream getStream(String storagePath) {
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.getStorageInputStream(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Joins lines with a newline after each, except that a line that is exactly "\n" is appended
	 * alone: ["a", "\n", "b"] becomes "a\n\nb\n", and an empty list gives an empty string.
	 */
	public static String oneLine(List<String> content)
	{
		StringBuilder builder = new StringBuilder();
		for (String oneLine : content) {
			builder.append(oneLine);
			if (oneLine.length() == 1 && oneLine.equals("\n")) {
				;
			} else {
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	@Override
	public void create(String storagePath, List<String> content) {
		try {
			String oneLine = oneLine(content);
			// getBytes uses the platform default charset, so the stored bytes depend on the JVM's
			// encoding setting.
			InputStream is = new ByteArrayInputStream(oneLine.getBytes());
			StorageWriter storageWriter = StorageUtil.getWriter();
			storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
		} catch (Exception e) {
			// Upload failures are logged and swallowed; the caller gets no signal that nothing was
			// written.
			s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}

	}
	
	/**
	 * This method either uploads a new file or appends content to an existing file with the same name
	 * in S3 bucket
	 * 
	 */
	@Override
	public void createOrAppend(String storagePath, List<String> newContent)
	{
		try {
			List<String> contentInStorage = null;
			
			// The whole object is read into memory, the new lines are added to that list, and the
			// combined list is uploaded in its place. If the existence check or the read fails,
			// nothing is written.
			StorageReader reader = StorageUtil.getReader();
			if(reader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), storagePath))
			{
				contentInStorage = read(storagePath);
				if (contentInStorage == null) {
					s_logger.error("Failed to read existing content, not uploading: " + storagePath);
					return;
				}
			}
			
			// Null here means the object did not exist; an existing but empty object is also
			// rewritten with only the new lines.
			if (contentInStorage == null || contentInStorage.size() == 0) {
				create (storagePath, newContent);
			}else{
				// Extends the list that read returned in place, so the reader has to return a
				// modifiable list, or the exception is logged and nothing is written.
				contentInStorage.addAll(newContent);
				create (storagePath, contentInStorage);
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void create(String storagePath, File file) {
		try {
			StorageWriter storageWriter = StorageUtil.getWriter();
			storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, file);
		} catch (Exception e) {
			s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void create(String storagePath, InputStream is) {
		try {
			StorageWriter storageWriter = StorageUtil.getWriter();
			storageWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to upload: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void delete(String storagePath) {
		try {
			StorageReader reader = StorageUtil.getReader();
			// Deletion goes through the StorageReader, not the writer; failures are logged and the
			// call returns normally.
			reader.deleteFile(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to delete: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public List<String> filterFiles(String parentDir, String filterToken)
	{
		StorageReader reader = StorageUtil.getReader();
		return reader.listingFiles(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken)
	{
		StorageReader reader = StorageUtil.getReader();
		return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
	}

	@Override
	public List<String> listFiles(String storagePath)
	{
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get list of files: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	@Override
	public void listFilesRecursively(String storagePath,List<String> result)
	{
		StorageReader reader = StorageUtil.getReader();
		List<String> tempResult = reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		// Appends every key from the reader's listing to the caller's list, which must be
		// non-null; the depth covered is whatever reader.listings returns.
		result.addAll(tempResult);
	}

	@Override
	public List<String> listingsFirstLevel(String storagePath) {
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get first level list dirs from: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public void deleteFolder(String storagePath) {
		// Keys ending in "/" are folder markers passed back into deleteFolder; every other key is
		// deleted one at a time through delete, which logs and continues on failure.
		List<String> keys = listFiles(storagePath);
		for(String key : keys) {
			if(!key.endsWith("/")) {
				delete(key);
			} else {
				deleteFolder(key);
			}
		}
	}

	@Override
	public int minFolderName(String storagePath, int folderLength) {
		try {
			List<String> keys = StorageUtil.getReader().listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
			List<Integer> names = new ArrayList<>();
			for(String key : keys) {
				String[] folders = key.split("/");
				// Only keys with at least folderLength segments count, and only a numeric last
				// segment: with folderLength 3, "ycrash/ou1/17/" splits into three parts and adds
				// 17, while "ycrash/ou1/" is ignored.
				if (folders.length >= folderLength) {
					String name = folders[folders.length - 1];
					if (TextUtil.isNumeric(name)) {
						names.add(Integer.parseInt(name));
					}
				}
			}
			
			// No numeric folder gives 0, the same value returned when listing or parsing throws.
			if(names.size() <= 0) {
				return 0;
			}
			
			return names.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
		} catch (Exception e) {
			s_logger.error("Failed to get min folder name: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	@Override
	public boolean createEmptyFolder(String filePath, String bucketName){
		try {
			// Uses a new S3Writer and the caller's bucket name instead of the StorageUtil writer
			// and org; any exception yields false.
			StorageWriter writer = new S3Writer();
			return writer.createEmptyFolder(filePath, bucketName);
		} catch (Exception e) {
			s_logger.error("Failed to create an empty folder on AWS S3Handler - " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
}
