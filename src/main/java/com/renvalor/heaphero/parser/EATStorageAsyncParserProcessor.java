/*
 * Moves the EAT index files of a parsed heap dump into storage and keeps hd-metadata.json in step
 * with them. storeIndexFiles zips the .index and .threads files of the local EAT folder, stores
 * the zip through storeMan and sets isIndexFileUploaded to true in the stored hd-metadata.json. It
 * then removes local copies once the leak-suspect upload is no longer in progress. doWork runs
 * only that step; storeSynchronously first writes hd-metadata.json with the flag false, then runs
 * it, then deletes hd-analysis-in-progress.txt. All of these share the metaData and storeMan
 * fields, and the local-or-remote choice follows storeMan.isRemoteStorage().
 */
package com.renvalor.heaphero.parser;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class EATStorageAsyncParserProcessor extends RunnableJob {
	
	private static final Logger s_logger = LogManager.getLogger(EATStorageAsyncParserProcessor.class);
	
	private HDMetaData metaData;
	
	private StoreMan storeMan;

	
	public EATStorageAsyncParserProcessor() {
		
	}
	
	/**
	 * storeIndexFiles and its private helpers use these fields, while methods taking a StoreMan
	 * argument use that argument instead, so the two can differ.
	 */
	public EATStorageAsyncParserProcessor(HDMetaData metaData, StoreMan storeMan) {
		this.metaData = metaData;
		this.storeMan = storeMan;
	}
	
	@Override
	public Object doWork() throws Exception {
		s_logger.info("Started storing index files asynchronously");
		storeIndexFiles();
		s_logger.info("Completed storing index files asynchronously");
		return Boolean.TRUE;
	}
	
	public void storeIndexFiles() {
		int indexFileCount = 0;
		
		try {
			s_logger.info("Storing index files to storage...");
			
			// Without the UPLOAD setting nothing is zipped, stored, flagged or deleted, and local
			// index files stay as they are.
			if(RemoteStoragePosition.UPLOAD != metaData.getHdFilesRemoteStatus().getStoreIndexRemotely()) {
				s_logger.info("index.zip file upload to remote storage is not allowed.");
				return;
			}
			
			// The zip lives at the local index path and is rebuilt from scratch by
			// indexZipArchive, which truncates any earlier file there.
			File zipFile = new File(metaData.getLocalIndexFilePath());
			
			// record the background progress
			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Archiving index files...", storeMan);
			s_logger.info("Started to archive index files...");
			
			// indexZipArchive rethrows any failure into the catch below. A partial zip is
			// therefore never stored, and neither the metadata update nor the local deletion runs.
			indexFileCount = indexZipArchive(metaData.getLocalEATFolderPath(), zipFile);
			s_logger.info("Archived index files successfully " + metaData.getLocalIndexFilePath() + ", index file count - " + indexFileCount);
			
			// update the progress of archiving
			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Archived index files...", storeMan);
			
			String indexStoragePath = getIndexStoragePath(metaData, storeMan);
			storeMan.create(indexStoragePath, zipFile);
			
			s_logger.info("Stored index.zip successfully to " + indexStoragePath);
			
			HelperUtil.writeEATBgProgress(metaData.getEatBgProgressFilePath(), "Stored index files to storage...", storeMan);
			
			// update hd-metadata.json file with the isIndexFileUploaded flag
			String hdMetadataStoragePath = getHDMetaDataStoragePath(metaData, storeMan);
			s_logger.info("Reading hd-metadata.json from " + hdMetadataStoragePath + " to update the isIndexFileUploaded flag.");
			
			// The content arrives as a list of stored lines. They are joined with no separator
			// before parsing, which suits the single-line JSON written by uploadHDMetaData.
			List<String> hdMetadataContent = storeMan.read(hdMetadataStoragePath);
			s_logger.info("The hd-metadata.json content - " + hdMetadataContent);
			// If read returns null the flag stays false, but the local files are still deleted
			// below.
			if(hdMetadataContent != null) {
				StringBuilder hdMetadataContentBuilder = new StringBuilder();
				for(String hdMeta : hdMetadataContent) {
					hdMetadataContentBuilder.append(hdMeta);
				}
				
				JSONObject obj = new JSONObject(hdMetadataContentBuilder.toString());
				// Only this key changes; the rest of the object is written back as read, replacing
				// the stored file.
				obj.put("isIndexFileUploaded", Boolean.TRUE);
				
				List<String> data = new ArrayList<>(1);
				data.add(obj.toString());
				
				s_logger.info("Storing hd-metadata.json to " + hdMetadataStoragePath + " with isIndexFileUploaded flag.");
				storeMan.create(hdMetadataStoragePath, data);
				s_logger.info("Stored hd-metadata.json file successfully.");
			}
			
			// Reached only when storing the zip and the metadata step threw nothing, so local
			// index files are never removed before the zip is stored.
			deleteIndexFiles();
			
		} catch (Exception e) {
			s_logger.error("Failed to store index.zip file to storage - " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * The zip is deleted whatever the local-storage setting, while the .index and .threads files
	 * go only when that setting is DELETE.
	 */
	private void deleteIndexFiles() {
		try {
			
			// wait until leak suspect json is uploaded to remote storage
			while(shouldWaitForLeakSuspect()) {
				s_logger.info("Sleeping for 5 seconds...");
				Thread.sleep(5000);
				s_logger.info("Thread woke up from sleep...");
			}
			
			File file = new File(metaData.getLocalEATFolderPath());
			// listFiles returns null when the path is not a readable directory; the loop then
			// throws, the catch logs it, and the zip is not deleted.
			File[] fileEntries = file.listFiles();
			for(File entry : fileEntries) {
				if(!entry.isDirectory() && (entry.getName().endsWith(".index") || entry.getName().endsWith(".threads"))) {
					if(metaData.getHdFilesRemoteStatus().getStoreIndexLocally() == LocalStoragePosition.DELETE) {
						// delete the index file from local disk
						s_logger.info("Deleting index file from local disk - " + entry.getName());
						entry.delete();
					}
				}
			}
			
			// now delete the index zip file
			FileUtil.delete(metaData.getLocalIndexFilePath());
			s_logger.info("Deleted index.zip form locla disk successfully - " + metaData.getLocalIndexFilePath());
			
		} catch (Exception e) {
			s_logger.info("Failed to delete index file from the local disk - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Only STARTED means wait; any other status, including null, lets deletion go ahead.
	 */
	private boolean shouldWaitForLeakSuspect() {
		
		s_logger.info("Checking if leak suspect position...");
		
		UploadPosition lsUplaodStatus = metaData.getHdFilesRemoteStatus().getLeakSuspectStoredRemotely();
		s_logger.info("Leak suspect file upload status before deleting index files - " + lsUplaodStatus);
		if(lsUplaodStatus == UploadPosition.STARTED) {
			// leak suspect is not yet uploaded to the storage
			s_logger.info("leak-suspect.json file is not uploaded yet...");
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * hd-metadata.json is written before storeIndexFiles because that step reads it back to set
	 * isIndexFileUploaded. The storeMan argument serves the metadata and progress-file steps,
	 * while storeIndexFiles uses the storeMan field.
	 */
	public void storeSynchronously(boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount, StoreMan storeMan) {
		try {
			// Counting is skipped for a non-EAT parse, so indexFileCount is written as 0.
			int indexFileCount = isEATParsed ? getIndexFileCount() : 0;
			s_logger.info("Total EAT index file count - " + indexFileCount);
			
			uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, indexFileCount);
			
			if(isEATParsed) {
				// store index files to storage
				storeIndexFiles();
			}
			
			// delete the hd-analysis-in-progress.txt file
			storeMan.delete(getHDAnalysisProgessFilePath(metaData, storeMan));
			s_logger.info("Deleted hd-analysis-in-progress.txt file...");
			
		} catch (Exception e) {
			s_logger.error("Failed to store EAT data synchronously - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * The file name is appended directly, so each root path must end with a separator.
	 */
	public String getHDAnalysisProgessFilePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3StorageRootPath() + "hd-analysis-in-progress.txt" : 
			metaData.getLocalStorageRootPath() + "hd-analysis-in-progress.txt";
	}

	public int getIndexFileCount() {
		try {
			int count = 0;
			// Opening these streams creates or truncates the index zip file as a side effect;
			// indexZipArchive later overwrites it, and only the count is returned.
			File zipFile = new File(metaData.getLocalIndexFilePath());
			
			try(FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
				File file = new File(metaData.getLocalEATFolderPath());
				for(File fileEntry : file.listFiles()) {
					if(!fileEntry.isDirectory() && (fileEntry.getName().endsWith(".index") || fileEntry.getName().endsWith(".threads"))) {
						++count;
					}
				}
			}
			// Returns 0 when the folder holds no matching files and also on any failure, such as a
			// missing folder.
			return count;
		} catch (Exception e) {
			s_logger.error("Failed to get the index files count before storing index files asynchronously - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}
	
	/**
	 * Entries are flat, named by file name alone, and copied in 1 KB chunks. On failure the error
	 * is logged and rethrown, so the caller does not store an incomplete zip.
	 */
	private int indexZipArchive(String localEATFolderPath, File zipFile) {
		int fileCount = 0;
		
		try(FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
			byte[] buf = new byte[1024];
			
			File file = new File(localEATFolderPath);
			// Only plain files ending in .index or .threads are added; subfolders and other files
			// are skipped.
			for(File fileEntry : file.listFiles()) {
				if(!fileEntry.isDirectory() && (fileEntry.getName().endsWith(".index") || fileEntry.getName().endsWith(".threads"))) {
					try (FileInputStream fis = new FileInputStream(fileEntry)) {
						// begin writing files into zip file
						s_logger.info("Adding " + fileEntry.getName() + " into index.zip.");
						zos.putNextEntry(new ZipEntry(fileEntry.getName()));
						
						int len;
						// read returns -1 at end of file, which ends the copy; each pass writes
						// only the len bytes just read.
						while((len = fis.read(buf)) > 0) {
							zos.write(buf, 0, len);
						}
						
						zos.closeEntry();
						fis.close();
						
						// Counted only after the entry is closed, so the result equals the number
						// of complete entries.
						fileCount += 1;
					}
				}
			}
			zos.close();
		} catch (Exception e) {
			s_logger.error("Failed to zip index files - " + ExceptionUtil.getDetails(e));
			throw new RuntimeException(e);
		}
		
		return fileCount;
	}
	
	public String getIndexStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3IndexFilePath() : metaData.getLocalIndexFilePath();
	}
	
	/**
	 * Writes the initial hd-metadata.json with isIndexFileUploaded false, which storeIndexFiles
	 * later sets to true.
	 */
	public void uploadHDMetaData(StoreMan storeMan, boolean isEATParsed, boolean isSuperPowerParsed, int indexFileCount) {
		
		try {
			s_logger.info("Uploading hd-metadata.json file...");
			List<String> data = new ArrayList<>();
			
			JSONObject object = new JSONObject();
			object.put("fileName", metaData.getHDFileName());
			object.put("compressedFileName", metaData.getHDCompressedFileName());
			object.put("displayName", metaData.getDisplayFileName());
			object.put("indexFileCount", indexFileCount);
			object.put("isEATParse", isEATParsed);
			object.put("isSuperPowerParse", isSuperPowerParsed);
			// Any non-null content encoding marks the heap file as compressed.
			object.put("isCompressedFile", metaData.getContentEncoding() != null);
			object.put("isIndexFileUploaded", Boolean.FALSE);
			object.put("onlyTroubleshootingReport", metaData.isOnlyTroubleshootingReport());
			object.put("onlyPerformanceReport", metaData.isOnlyPerformanceReport());
			object.put("discardObjects", metaData.getDiscardRatio());
			object.put("discardObjectPattern", metaData.getDiscardPattern());
			data.add(object.toString());
			
			// The local copy always goes through the local-disk StoreMan, whatever the storeMan
			// argument. The local and remote checks are independent, so the file may be written
			// twice, once or not at all.
			if(LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDMetaDataLocally()) {
				// save the hd-metadata file to local disk
				s_logger.info("Started to save hd-metadata.json to local disk - " + metaData.getLocalHDMetaDataFilePath());
				StoreMan localStoreMan = StoreMan.getLocalDisk();
				localStoreMan.create(metaData.getLocalHDMetaDataFilePath(), data);
				s_logger.info("Completed saving hd-metadata.json file - " + metaData.getLocalHDMetaDataFilePath());
			}
			
			// An exception in the local save skips this upload, since both share one try block.
			if(RemoteStoragePosition.UPLOAD == metaData.getHdFilesRemoteStatus().getStoreHDMetaDataRemotely()) {
				// get the storage path
				String hdMetadataStoragePath = getHDMetaDataStoragePath(metaData, storeMan);
				s_logger.info("Started to upload hd-metadata.json to storage - " + hdMetadataStoragePath);
				storeMan.create(hdMetadataStoragePath, data);
				s_logger.info("Completed uploading hd-metadata.json file - " + hdMetadataStoragePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload hd-metadata.json to storage - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * With local storage this is the same path the local save above uses.
	 */
	public String getHDMetaDataStoragePath(HDMetaData metaData, StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metaData.getS3HDMetaDataFilePath() : metaData.getLocalHDMetaDataFilePath();
	}

}
