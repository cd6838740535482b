/*
 * Implements the same storage operations as AWSS3Handler against Google Cloud Storage, resolving
 * the org's bucket name on every call and reusing AWSS3Handler's static filterLeafDirectories and
 * oneLine so both back ends shape keys and text the same way. Existence checks, leaf and
 * default-OU lookups, reads, streams, plain listings, list uploads and deletes construct a fresh
 * GCSReader or GCSWriter per call. filterFiles, filterFilesByPrefix, listFilesRecursively,
 * listingsFirstLevel, minFolderName and the file and stream uploads go through StorageUtil's
 * reader and writer instead. createOrAppend builds on read and create, and deleteFolder on
 * listFiles and delete.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.entity.Org;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GCSReader;
import com.renvalor.util.GCSWriter;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StorageWriter;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;
import com.renvalor.ycrash.util.YCS3FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSHandler extends YCS3FormBuilder implements StorageHandler {
	
	public static final Logger s_logger = LogManager.getLogger(GCSHandler.class);
	/**
	 * Organisation that, with App.getApp(), determines the bucket for every call except
	 * createEmptyFolder.
	 */
	private Org org;
	public GCSHandler(Org org) {
		this.org = org;
	}

	@Override
	public String separator() {
		return "/";
	}

	@Override
	public String ycRootDir() {
		return "ycrash";
	}

	@Override
	public String m3RootDir() {
		return "ycrash-m3";
	}


	@Override
	public boolean doesFileExist(String filePath) {
		try {
			GCSReader gcsReader = new GCSReader();
			return gcsReader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), filePath);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	@Override
	public boolean doesFolderExist(String folderPath) {
		GCSReader gcsReader = new GCSReader();
		List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org), folderPath);
		// A folder exists when the listing under the prefix has at least one entry; a null listing
		// counts as absent, and exceptions from listing are not caught.
		if(listings == null || listings.size() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		GCSReader gcsReader = new GCSReader();
		List<String> listings = gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org), parentDir);
		// Shares the S3 leaf-filtering logic, so keys ending in "/" are treated as folder markers
		// here too.
		List<String> leafDirectories = AWSS3Handler.filterLeafDirectories(listings);
		if (leafDirectories != null) {
			allDirs.addAll(leafDirectories);
		}
	}
	
	@Override
	public String defaultOU() {
		GCSReader gcsReader = new GCSReader();

		String licenseFileOU = YCRemoteCaptureServlet.getLicenseeName();

		// A valid licensee name is returned before any bucket listing happens.
		if (StringUtil.isValid(licenseFileOU)) {
			return licenseFileOU;
		}

		List<String> listings = gcsReader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), ycRootDir());
		for (String listing : listings) {
			// The first first-level key under "ycrash" not containing "entity", "null" or
			// "yc-public" supplies its last path segment, e.g. "ycrash/ou1/" gives "ou1".
			if (listing.contains("entity") || listing.contains("null") || listing.contains("yc-public")) {
				continue;
			}
			String[] pathElements = listing.split(separator());
			return pathElements[pathElements.length - 1];
		}

		// Reached only when no usable key exists; returns the licensee value that failed
		// validation.
		return licenseFileOU;
	}

	@Override
	public List<String> read(String storagePath) {
		try {
			GCSReader gcsReader = new GCSReader();
			return gcsReader.readStorageFileContents(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			// Null marks a failed read; createOrAppend relies on this to skip the upload.
			return null;
		}
	}

	@Override
	public InputStream getStream(String storagePath) {
		try {
			GCSReader gcsReader = new GCSReader();
			return gcsReader.getStorageInputStream(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	@Override
	public List<String> listFiles(String storagePath)
	{
		try {
			GCSReader gcsReader = new GCSReader();
			return gcsReader.listings(S3FormBuilder.getBucketName(App.getApp(), org),storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get list of files: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	@Override
	public List<String> filterFiles(String parentDir, String filterToken)
	{
		try {
			StorageReader reader = StorageUtil.getReader();
			return reader.listingFiles(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
		} catch (Exception e) {
			s_logger.error("Failed to filter files in GCS - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	@Override
	public void create(String storagePath, List<String> content) {
		try {
			// Text is joined with AWSS3Handler.oneLine and encoded with the platform default
			// charset, matching what the S3 handler writes for the same lines.
			String oneLine = AWSS3Handler.oneLine(content);
			InputStream is = new ByteArrayInputStream(oneLine.getBytes());
			GCSWriter gcsWriter = new GCSWriter();
			gcsWriter.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
		} catch (Exception e) {
			// Failures are logged only; the caller is not told the upload did not happen.
			s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This method uploads a new file to google cloud storage with 
	 * content otherwise append content to existing file. 
	 */
	@Override
	public void createOrAppend(String storagePath, List<String> content)
	{
		try {
			List<String> contentInStorage = null;
			
			// The whole object is read, extended and rewritten. A missing or empty file leads to
			// writing only the new lines; a failed check or read is logged and nothing is written.
			GCSReader gcsReader = new GCSReader();
			if(gcsReader.doesObjectExist(S3FormBuilder.getBucketName(App.getApp(), org), storagePath))
			{
				contentInStorage = read(storagePath);
				if (contentInStorage == null) {
					s_logger.error("Failed to read existing content, not uploading: " + storagePath);
					return;
				}
			}
			
			// Null here means the object did not exist; an existing empty object is likewise
			// replaced by just the new lines.
			if (contentInStorage == null || contentInStorage.size() == 0) 
			{
				create (storagePath, content);
			}else 
			{
				// Appends to the list that read returned, which must be modifiable; otherwise the
				// exception is logged and nothing is uploaded.
				contentInStorage.addAll(content);
				create (storagePath, contentInStorage);
			}
		} catch (Exception e) 
		{
			s_logger.error("Failed to upload file to GCS bucket - " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void delete(String storagePath) {
		try {
			GCSReader gcsReader = new GCSReader();
			gcsReader.deleteFile(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to delete file from GCS bucket - " + ExceptionUtil.getDetails(e));
		}
	}

	public void crashRecord(String ou, String de, String app, String timestampMetaData, Boolean isCreate)
	{
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken)
	{
		StorageReader reader = StorageUtil.getReader();
		return reader.listFromPrefixOnly(S3FormBuilder.getBucketName(App.getApp(), org), parentDir, filterToken);
	}
	
	@Override
	public void listFilesRecursively(String storagePath,List<String> result)
	{
		StorageReader reader = StorageUtil.getReader();
		List<String> tempResult = reader.listings(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		// The caller's list must be non-null; entries are appended as the shared reader's listings
		// returns them.
		result.addAll(tempResult);
	}

	@Override
	public void create(String storagePath, File file) {
		// Unlike the list-based create, this and the stream upload below do not catch writer
		// exceptions, so they reach the caller.
		StorageWriter writer = StorageUtil.getWriter();
		writer.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, file);
	}

	@Override
	public void create(String storagePath, InputStream is) {
		StorageWriter writer = StorageUtil.getWriter();
		writer.upload(S3FormBuilder.getBucketName(App.getApp(), org), storagePath, is);
	}

	@Override
	public void deleteFolder(String storagePath) {
		List<String> keys = listFiles(storagePath);
		// Keys ending in "/" recurse into deleteFolder; other keys go to delete, which logs and
		// continues on failure.
		for(String key : keys) {
			if(!key.endsWith("/")) {
				delete(key);
			} else {
				deleteFolder(key);
			}
		}
	}

	@Override
	public int minFolderName(String storagePath, int foldersLength) {
		try {
			List<String> keys = StorageUtil.getReader().listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
			List<Integer> names = new ArrayList<>();
			for(String key : keys) {
				String[] folders = key.split("/");
				// Counts only keys with at least foldersLength segments and a numeric last
				// segment: with foldersLength 3, "ycrash/ou1/17/" contributes 17.
				if (folders.length >= foldersLength) {
					String year = folders[folders.length - 1];
					if (TextUtil.isNumeric(year)) {
						names.add(Integer.parseInt(year));
					}
				}
			}
			// With no numeric folder the empty stream makes orElseThrow throw
			// NoSuchElementException, which the catch logs as an error before returning 0; the S3
			// handler returns 0 for that case without logging.
			return names.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
		} catch (Exception e) {
			s_logger.error("Failed to get min folder name: " + storagePath + ", " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	@Override
	public boolean createEmptyFolder(String filePath, String bucketName){
		try {
			// Writes through a new S3Writer with the caller's bucket name; any exception returns
			// false.
			StorageWriter writer = new S3Writer();
			return writer.createEmptyFolder(filePath, bucketName);
		} catch (Exception e) {
			s_logger.error("Failed to create an empty folder on AWS S3Handler - " + ExceptionUtil.getDetails(e));
			return false;
		}
	}

	@Override
	public List<String> listingsFirstLevel(String storagePath) {
		try {
			StorageReader reader = StorageUtil.getReader();
			// Null signals a listing failure after it has been logged.
			return reader.listingsFirstLevel(S3FormBuilder.getBucketName(App.getApp(), org), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get first level directories on GCSHandler - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}


}
