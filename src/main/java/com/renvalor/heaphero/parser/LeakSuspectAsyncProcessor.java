/*
 * Runs a leak-suspect analysis on an already opened heap snapshot and stores the result.
 * findLeaks, reached through doWork, marks the leak-suspect upload STARTED, asks HDAnalyzerImpl
 * for leak suspects, writes the whole result as JSON and its problem list as a second JSON file,
 * and then removes the in-progress marker. Outside HeapHero it also stores compare data and
 * uploads calendar notes, and its finally block marks the upload COMPLETED.
 * findAndUploadLeakSuspect is a second entry point that works only from the fields and looks up
 * storage from the request on each write. The storage positions in the metadata decide which local
 * and remote copies get written.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class LeakSuspectAsyncProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(LeakSuspectAsyncProcessor.class);
	/**
	 * doWork passes these fields into findLeaks, but findLeaks also reads storeMan, this.snapshot
	 * and this.metadata directly, and deleteFindLeakInProgress reads the metadata field, so the
	 * parameters and the fields must refer to the same objects.
	 */
	private HDMetaData metadata;
	private HttpServletRequest request;
	private ISnapshot snapshot;

	private StoreMan storeMan;

	private MockHttpServletRequest mockRequest;

	public LeakSuspectAsyncProcessor() {
	}

	/**
	 * storageDir and storageFilePath are only forwarded to
	 * CalendarIncidentBuilder.uploadMetaDataNotes.
	 */
	private String storageDir;

	private String storageFilePath;

	public LeakSuspectAsyncProcessor(HDMetaData metadata, ISnapshot snapshot, HttpServletRequest request,
			MockHttpServletRequest mockRequest, StoreMan storeMan, String storageDir, String storageFilePath) {
		this.metadata = metadata;
		this.request = request;
		this.snapshot = snapshot;
		this.storeMan = storeMan;
		this.mockRequest = mockRequest;
		this.storageDir = storageDir;
		this.storageFilePath = storageFilePath;
	}

	@Override
	public Object doWork() throws Exception {
		LeakSuspect ls = findLeaks(metadata, snapshot, request, mockRequest, storageDir, storageFilePath);
		return ls;
	}

	public LeakSuspect findLeaks(HDMetaData metadata, ISnapshot snapshot, HttpServletRequest request,
			MockHttpServletRequest mockRequest, String storageDir, String storageFilePath) {
		LeakSuspect ls = null;
		try {
			// Set before the analysis starts; the finally block moves it to COMPLETED whatever
			// happens in between.
			metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.STARTED);
			s_logger.info("Start: Find leaks...");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0, 200 * 1024 * 1024);
			s_logger.info("End: Find leaks...");
			// The result is taken even when the status is false, so the method can return a
			// non-null result that was never stored.
			ls = leakSuspects.getResult();
			// Nothing is stored and the in-progress marker is kept unless the status is true and a
			// result exists.
			if (leakSuspects.getStatus() && ls != null) {
				// This passes the storeMan field, because findLeaks has no storeMan parameter.
				// Each upload catches its own exceptions, so a failed leak-suspect write still
				// lets the problems be written.
				uploadLeakSuspect(ls, metadata, storeMan);
				uploadProblems(ls, metadata, storeMan);
			
				// If the delete throws, the outer catch logs it and the compare-data and notes
				// steps are skipped.
				deleteFindLeakInProgress(storeMan);

				if (App.HEAP_HERO != App.getApp()) {
					EATCompareDataStorageAsyncProcessor eatCompareData = new EATCompareDataStorageAsyncProcessor(
							storeMan, this.snapshot, this.metadata, ls);
					eatCompareData.storeCompareData();

					// problemCount stays 0 when getProblems is null; otherwise getTotalProblems is
					// used, not the list size.
					int problemCount = 0;
					if (ls != null && ls.getProblems() != null) {
						problemCount = ls.getTotalProblems();
					}
					CalendarIncidentBuilder.uploadMetaDataNotes(request, mockRequest, metadata, problemCount, storeMan,
							storageDir, storageFilePath);
				}
			}

		} catch (Exception e) {
			// The exception is only logged; ls is still returned, and it is non-null if the
			// failure came after the analysis.
			s_logger.error("Failed to find leak suspect and problems - " + ExceptionUtil.getBriefDetails(e));
		} finally {
			// The snapshot is disposed only for web requests; otherwise it stays open for whoever
			// owns it.
			if (metadata.isWebRequest()) {
				EATApplication.disposeSnapshot(snapshot);
				snapshot = null;
			}
			// Reported as COMPLETED even when the analysis or storage failed; only
			// findAndUploadLeakSuspect sets FAILED.
			metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
			s_logger.info("Finish job to find the leak suspect");
		}
		return ls;
	}

	private void uploadLeakSuspect(LeakSuspect ls, HDMetaData metadata, StoreMan storeMan) {
		try {
			String leakSuspectStr = new Gson().toJson(ls);
			// The JSON is buffered once so the local and remote writes each get their own fresh
			// stream over the same bytes.
			byte[] bytes = new byte[0];

			try (InputStream is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))) {
				bytes = IOUtils.toByteArray(is);
			}

			// The local copy is written for every local position except DELETE. It always goes to
			// the local leak-suspect path on the local disk, whatever storeMan is.
			if (LocalStoragePosition.DELETE != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				try (InputStream localCopy = new ByteArrayInputStream(bytes)) {
					StoreMan storeMan_local = StoreMan.getLocalDisk();
					storeMan_local.create(metadata.getLocalLeakSuspectFilePath(), localCopy);
					s_logger.info("Stored leak-suspect.json on local disk...");
				}
			}

			// The remote write happens only for UPLOAD; returning here keeps any local copy
			// already written.
			if (RemoteStoragePosition.UPLOAD != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
				return;
			}
			s_logger.info("Started uploading leak-suspect.json to remote storage...");
			// When storeMan is not remote storage this resolves to the local path, the same one
			// used above.
			String filePath = getLeakSuspectStoragePath(storeMan, metadata);

			try (InputStream remoteCopy = new ByteArrayInputStream(bytes)) {
				storeMan.create(filePath, remoteCopy);
				s_logger.info("Uploaded leak-suspect.json to remote storage...");
			}

		} catch (Exception e) {
			// Swallowed, so findLeaks still goes on to uploadProblems.
			s_logger.error("Failed to upload leak suspect result to storage - " + ExceptionUtil.getDetails(e));
		}
	}

	private void uploadProblems(LeakSuspect ls, HDMetaData metadata, StoreMan storeMan) {
		try {
			s_logger.info("Finding problems in heap dump...");
			// A false hasProblem, a null list or an empty list all return without writing any
			// problem file.
			if (!ls.hasProblem() || ls.getProblems() == null || ls.getProblems().isEmpty()) {
				s_logger.info("The tool couldn't find any problem in your heap dump...");
				return;
			}
			s_logger.info("Found " + ls.getProblems().size() + " problems in heap dump...");
			s_logger.info("Storing problems to storage...");
			// Only the problem list is serialized here, not the whole LeakSuspect.
			String str = new Gson().toJson(ls.getProblems());
			try (InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8))) {
				String problemFilePath = getProblemFilePath(storeMan, metadata);
				// The file name is appended straight to the folder path, so that path must already
				// end with a separator.
				problemFilePath = problemFilePath + "hd-eat-problem.json";
				storeMan.create(problemFilePath, is);
				s_logger.info("Stored problems to storage successfully...");
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload problems - " + ExceptionUtil.getBriefDetails(e));
		}
	}

	private String getLeakSuspectStoragePath(StoreMan storeMan, HDMetaData metadata) {
		return storeMan.isRemoteStorage() ? metadata.getS3LeakSuspectFilePath() : metadata.getLocalLeakSuspectFilePath();
	}

	private String getProblemFilePath(StoreMan storeMan, HDMetaData metadata) {
		return storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath() : metadata.getLocalEATFolderPath();
	}

	/**
	 * Uses only the fields. Unlike findLeaks, it never sets STARTED, never deletes the in-progress
	 * marker and never disposes the snapshot.
	 */
	public void findAndUploadLeakSuspect() {

		try {
			s_logger.info("Started calculating the leak suspect asynchronously");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0, 200 * 1024 * 1024);

			if (leakSuspects.getStatus() && leakSuspects.getResult() != null) {
				uploadLeakSuspect(leakSuspects.getResult());
				uploadProblems(leakSuspects.getResult());
			}
			// Set on the normal path even when the analysis status was false and nothing was
			// stored. FAILED is reached only when the analysis itself throws, because both upload
			// helpers swallow their errors.
			metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
			s_logger.info("Completed calculating the leak suspect asynchronously");
		} catch (Exception e) {
			s_logger.error("Failed to calculate the leak suspect - " + ExceptionUtil.getDetails(e));
			metadata.getHdFilesRemoteStatus().setLeakSuspectStoredRemotely(UploadPosition.FAILED);
		}
	}

	/**
	 * Same steps as the overload above, except that the remote StoreMan comes from
	 * StoreMan.getInstance(request) instead of the storeMan field.
	 */
	private void uploadLeakSuspect(LeakSuspect ls) {
		try {
			String leakSuspectStr = new Gson().toJson(ls);

			byte[] bytes = new byte[0];

			try (InputStream is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))) {
				bytes = IOUtils.toByteArray(is);
			}

			if (LocalStoragePosition.DELETE != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				try (InputStream localCopy = new ByteArrayInputStream(bytes)) {
					StoreMan storeMan = StoreMan.getLocalDisk();
					storeMan.create(metadata.getLocalLeakSuspectFilePath(), localCopy);
					s_logger.info("Stored leak-suspect.json on local disk...");
				}
			}

			if (RemoteStoragePosition.UPLOAD != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
				return;
			}
			s_logger.info("Started uploading leak-suspect.json to remote storage...");
			// Looked up only after the local write and only when a remote upload is allowed.
			StoreMan storeMan = StoreMan.getInstance(request);
			String filePath = getLeakSuspectStoragePath(storeMan);

			try (InputStream remoteCopy = new ByteArrayInputStream(bytes)) {
				storeMan.create(filePath, remoteCopy);
				s_logger.info("Uploaded leak-suspect.json to remote storage...");
			}

		} catch (Exception e) {
			s_logger.error("Failed to upload leak suspect result to storage - " + ExceptionUtil.getDetails(e));
		}
	}

	private void uploadProblems(LeakSuspect ls) {
		try {
			s_logger.info("Finding problems in heap dump...");
			if (!ls.hasProblem() || ls.getProblems() == null || ls.getProblems().isEmpty()) {
				s_logger.info("The tool couldn't find any problem in your heap dump...");
				return;
			}
			s_logger.info("Found " + ls.getProblems().size() + " problems in heap dump...");
			s_logger.info("Storing problems to storage...");
			String str = new Gson().toJson(ls.getProblems());
			try (InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8))) {
				// A fresh StoreMan is looked up from the request on each call.
				StoreMan storeMan = StoreMan.getInstance(request);
				String problemFilePath = getProblemFilePath(storeMan);
				problemFilePath = problemFilePath + "hd-eat-problem.json";
				storeMan.create(problemFilePath, is);
				s_logger.info("Stored problems to storage successfully...");
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload problems - " + ExceptionUtil.getBriefDetails(e));
		}
	}

	private String getLeakSuspectStoragePath(StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metadata.getS3LeakSuspectFilePath() : metadata.getLocalLeakSuspectFilePath();
	}

	private String getProblemFilePath(StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath() : metadata.getLocalEATFolderPath();
	}


	/**
	 * Writes the whole LeakSuspect to leak-suspect-in-progress.json in the EAT folder, using
	 * storage from the request. deleteFindLeakInProgress uses whatever StoreMan it is given, so it
	 * removes this marker only when both resolve to the same folder.
	 */
	public void storeFindLeakInProgress(LeakSuspect ls) {
		try {
			String str = new Gson().toJson(ls);
			try (InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8))) {
				StoreMan storeMan = StoreMan.getInstance(request);
				String problemFilePath = getProblemFilePath(storeMan, metadata);
				problemFilePath = problemFilePath + "leak-suspect-in-progress.json";
				storeMan.create(problemFilePath, is);
			}
		} catch (Exception e) {
			s_logger.error("Failed to write leak-suspect-in-progress.json file - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * There is no try/catch here, so a failing delete propagates to the caller; in findLeaks that
	 * is the outer catch.
	 */
	public void deleteFindLeakInProgress(StoreMan storeMan) {
		String problemFilePath = getProblemFilePath(storeMan, metadata);
		problemFilePath = problemFilePath + "leak-suspect-in-progress.json";
		s_logger.info("Deleted leak-suspect-in-progress.json file from storage path - " + problemFilePath);
		storeMan.delete(problemFilePath);
		s_logger.info("Deleted leak-suspect-in-progress.json file from storage path - " + problemFilePath);
	}
}
