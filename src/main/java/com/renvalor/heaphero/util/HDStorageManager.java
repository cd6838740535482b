/*
 * Decides, per heap dump, which files are uploaded to remote storage and which are kept or deleted
 * locally. It also offers a deprecated path that hands the upload to a storage thread. Three JVM
 * system properties switch behaviour, and each is read lazily into a static Boolean. That Boolean
 * stays null until the first query, and its reset method clears it so the next query reads the
 * property again. computeHDFilesRemoteStatus picks a base plan from the upload flag, the offering,
 * the storage configuration and the instance role. It then lets the auto-delete flag and the
 * report-type flags on the metadata override parts of that plan, and caches the result on the
 * metadata.
 */
package com.renvalor.heaphero.util;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class determines the location where the raw hd files needs to be stored. It can be in cloud, local system, both or no storage.
 * 
 */
public class HDStorageManager {
	/**
	 * Null means not yet computed; the getter fills it from the system property on first use.
	 */
	public static Boolean				isUploadDisabled			= null;
	public static final Logger s_logger = LogManager.getLogger(HDStorageManager.class);
	public static final String	S3_UPLOAD_DISABLED_PROPERTY	= "s3UploadDisabled";

	/**
	 * Returns the cached flag, computing it first when null; unboxing cannot fail because
	 * computeUploadDisabled assigns a non-null value on both branches.
	 */
	public static boolean isUploadDisabled() {
		if (isUploadDisabled == null) {
			computeUploadDisabled();
		}
		return isUploadDisabled;
	}

	/**
	 * Clears the cache so the next isUploadDisabled call reads the property again.
	 */
	public static void resetUploadDisabled() {
		isUploadDisabled = null;
	}

	public static void computeUploadDisabled() {
		// Only the presence of the property matters and its value is never read, so
		// -Ds3UploadDisabled=false still disables upload.
		if (System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null) {
			isUploadDisabled = Boolean.FALSE;
		} else {
			isUploadDisabled = Boolean.TRUE;
		}
	}

	/**
	 * Tri-state cache for the downloadMATFile property, null until computeSaveMATFile runs.
	 */
	public static Boolean				downloadMATFile	= null;
	public static final String	DOWNLOAD_MAT_FILE	= "downloadMATFile";

	public static boolean isDownloadMATFile() {
		if (downloadMATFile == null) {
			computeSaveMATFile();
		}
		return downloadMATFile;
	}

	public static void computeSaveMATFile() {
		try {
			if (System.getProperty(DOWNLOAD_MAT_FILE) == null) {
				downloadMATFile = Boolean.FALSE;
			} else {
				// Boolean.valueOf gives true only for "true" in any letter case, so a value such
				// as "yes" or "1" gives false.
				downloadMATFile = Boolean.valueOf(System.getProperty(DOWNLOAD_MAT_FILE));
			}
		} catch (Exception e) {
			// Any failure while reading the property, such as a SecurityException, falls back to
			// false so the getter never unboxes null.
			downloadMATFile = Boolean.FALSE;
			s_logger.error("Failed to computeSaveMATFile: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetSaveMATFile() {
		downloadMATFile = null;
	}

	/**
	 * Uses the same lazy pattern; when true, computeHDFilesRemoteStatus drops both the local and
	 * the remote copy of the raw heap dump.
	 */
	public static Boolean				autoDeleteHD	= null;
	public static final String	AUTO_DELETE_HD	= "autoDeleteHD";

	public static boolean isAutoDeleteHD() {
		if (autoDeleteHD == null) {
			computeAutoDeleteHD();
		}
		return autoDeleteHD;
	}

	public static void computeAutoDeleteHD() {
		try {
			if (System.getProperty(AUTO_DELETE_HD) == null) {
				autoDeleteHD = Boolean.FALSE;
			} else {
				autoDeleteHD = Boolean.valueOf(System.getProperty(AUTO_DELETE_HD));
			}
		} catch (Exception e) {
			autoDeleteHD = Boolean.FALSE;
			s_logger.error("Failed to computeAutoDeleteHD: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void resetAutoDeleteHD() {
		autoDeleteHD = null;
	}

	/**
	 * Decides where the heap dump files are stored, caching the result in the metadata.
	 */
	public static HDFilesStorageStatus computeHDFilesRemoteStatus(HDMetaData metaData) {
		s_logger.info("Computing HD File Remote Status.");

		// A status already stored on the metadata is returned unchanged, so flags changed after
		// the first call do not affect that dump; with null metadata the plan is rebuilt on every
		// call and nothing is cached.
		if (metaData != null && metaData.getHdFilesRemoteStatus() != null) {
			s_logger.info("Returning precomputed remote storage status");
			return metaData.getHdFilesRemoteStatus();
		}

		HDFilesStorageStatus rs = null;
		try {

			// Branches are tried in order and the first match wins; each builds five remote
			// positions followed by five local positions, giving every file the same treatment.
			// Example: a free offering on a plain instance with storage configured uploads all and
			// keeps all locally, while a receiver instance with storage configured uploads all and
			// deletes every local copy.
			if (isUploadDisabled()) {
				s_logger.info("Upload Flag is configured, thus disabling uploading");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						RemoteStoragePosition.NO_UPLOAD, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if (AppOffering.isFree() && StorageConfigurations.isStorageConfigured() && !CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
				s_logger.info("PE, raw Heap dump will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else if (StorageConfigurations.isStorageConfigured() && CloudUtil.isReceiverInstance()) {
				s_logger.info("yCrash PE, Remote configuration present, thus HD and JSON will be uploaded and won't be stored locally");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE, LocalStoragePosition.DELETE);
			} else if (StorageConfigurations.isStorageConfigured()) {
				s_logger.info("Remote configuration present, thus HD and JSON will be uploaded");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD, RemoteStoragePosition.UPLOAD,
						LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			} else {
				s_logger.info("Uploading is not allowed");
				rs = new HDFilesStorageStatus(RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD, RemoteStoragePosition.NO_UPLOAD,
						RemoteStoragePosition.NO_UPLOAD, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE, LocalStoragePosition.SAVE);
			}

		} catch (Exception e) {
			// On failure rs stays null, so the overrides in finally are skipped and null is stored
			// on the metadata and returned; callers can receive a null status.
			s_logger.error("Failed computeHDFilesRemoteStatus: " + ExceptionUtil.getDetails(e));
		} finally {
			if (rs != null) {
				// Auto-delete changes only the raw heap dump entries, and every other entry keeps
				// the base plan.
				if (isAutoDeleteHD()) {
					s_logger.info("Auto delete flag is configured...");
					rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);
					rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
				}

				// A performance-only report without the troubleshooting report discards the heap
				// dump, index and leak-suspect files both locally and remotely; this block is
				// skipped when both report flags are set.
				if (metaData != null && metaData.isOnlyPerformanceReport() && !metaData.isOnlyTroubleshootingReport()) {
					s_logger.info("Only performance flag is configured...");
					rs.setStoreHDFileRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreHDFileLocally(LocalStoragePosition.DELETE);

					// Delete these files
					rs.setStoreIndexRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreIndexLocally(LocalStoragePosition.DELETE);

					rs.setStoreLeakSuspectRemotely(RemoteStoragePosition.NO_UPLOAD);
					rs.setStoreLeakSuspectLocally(LocalStoragePosition.DELETE);
				}
			}
		}

		// Stored after finally, so later calls get the adjusted plan from the cache and not the
		// base plan.
		if (metaData != null) {
			metaData.setHdFilesRemoteStatus(rs);
		}
		return rs;
	}

	@Deprecated
	public static void uploadAndCleanup(HDMetaData metaData, HttpServletRequest request) {
		// The bucket is derived from the heap-hero app and the organisation resolved from the
		// request.
		String bucketName = S3FormBuilder.getBucketName(App.HEAP_HERO, CloudUtil.getOrg(request));
		uploadAndCleanup(bucketName, metaData, request);
	}

	@Deprecated
	private static void uploadAndCleanup(String bucket, HDMetaData metaData, HttpServletRequest request) {
		try {
			HDStorageThread storageThread = new HDStorageThread(bucket, metaData);
			// In tests, or when the request asks for a synchronous call, the work runs inline, so
			// it is finished when this method returns. Otherwise it runs on a new plain Thread and
			// this method returns at once.
			if (!TContext.isTest() && !YCReceiverServletHeap.isSynchCall(request)) {
				s_logger.info("Upload started: " + metaData.getLocalFilePath());
				Thread thread = new Thread(storageThread);
				thread.start();
			} else {
				storageThread.execute();
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers get no signal of failure.
			UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
		}
	}

}
