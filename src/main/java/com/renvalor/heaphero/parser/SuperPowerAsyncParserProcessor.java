/*
 * Parses a heap dump with SuperPowerParser as a background job, stores the outcome and then cleans
 * up the dump. doWork turns any Exception or Error from parsing into an error response and writes
 * a failure progress message. Its finally block then writes either the full response JSON or only
 * its error data. The local dump is deleted only after that write returns normally. The storage
 * positions in the metadata decide where the JSON goes, and the dump is removed only when its
 * local position is DELETE.
 */
package com.renvalor.heaphero.parser;

import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.util.HDCleanupThread;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuperPowerAsyncParserProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(SuperPowerAsyncParserProcessor.class);

	private HDMetaData metaData;

	private HttpServletRequest request;

	public SuperPowerAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		// Every later read, including parameter lookups and StoreMan.getInstance, uses the request
		// returned by buildChildRequest, not the caller's object.
		this.request = YCReceiverServlet.buildChildRequest(request);
	}

	@Override
	public Object doWork() throws Exception {

		String json = null;
		SuperPowerResponse superPowerResponse = new SuperPowerResponse();
		Gson gson = new Gson();

		try {
			s_logger.info("HD file parsing has been started using SuperPower for " + metaData.getLocalFilePath());

			SuperPowerParser superPowerParser = new SuperPowerParser();
			superPowerResponse = superPowerParser.parse(metaData, request);

			s_logger.info("SuperPower parsing completed for " + metaData.getLocalFilePath());
		} catch (Exception e) {
			s_logger.error("Failed to parse HD file - " + ExceptionUtil.getDetails(e));
			superPowerResponse = SuperPowerParser.handleError(e, superPowerResponse, metaData);
			HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(),
					"Failed to parse your heap dump using superpower parser...", request);
			// The return value is fixed here, but the finally block still runs first and stores
			// the error response.
			return superPowerResponse;
		} catch (Throwable te) {
			s_logger.error("Failed to parse HD file - " + ExceptionUtil.getDetails(te));
			superPowerResponse = SuperPowerParser.handleError(te, superPowerResponse, metaData);
			HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(),
					"Failed to parse your heap dump using superpower parser...", request);
			return superPowerResponse;
		} finally {
			// Write failures are logged and rethrown, so the dump is kept and the job fails when
			// storing failed.
			try {
				s_logger.info("SuperPower response status - " + superPowerResponse.getStatus());
				json = gson.toJson(superPowerResponse);
				if (superPowerResponse.getStatus()) {
					writeSuperPowerResponseToStorage(json);
				} else {
					s_logger.info("Writting superpower error in storage.");
					// On failure only the error data is written, to a separate text file; the full
					// response JSON built just above is replaced.
					json = gson.toJson(superPowerResponse.getErrorData());
					writeSuperPowerErrorFile(json);
				}
			} catch (Exception e) {
				s_logger.error("Failed to store response - " + ExceptionUtil.getDetails(e));
				throw e;
			}
			deleteHDFromLocalDisk();
		}
		return superPowerResponse;
	}

	private void deleteHDFromLocalDisk() {
		// Any position other than DELETE keeps the dump on disk.
		if (metaData.getHdFilesRemoteStatus().getStoreHDFileLocally() != LocalStoragePosition.DELETE) {
			return;
		}
		HDCleanupThread cleanUpThread = new HDCleanupThread(metaData);
		boolean isIndividualUploadFromReportPage = Boolean.FALSE;
		// A missing or non-"true" isIduReportPage counts as false. For example, a synchronous call
		// with isIduReportPage=true is still cleaned up on a new thread.
		String isIndividualUploadFromReportPageStr = request.getParameter("isIduReportPage");
		if (StringUtil.isValid(isIndividualUploadFromReportPageStr))
			isIndividualUploadFromReportPage = Boolean.valueOf(isIndividualUploadFromReportPageStr);

		if (YCReceiverServletHeap.isSynchCall(request) && !isIndividualUploadFromReportPage) {
			s_logger.info("Starting to delete HD file from local disk synchronously - " + metaData.getLocalFilePath());
			cleanUpThread.cleanup();
		} else {
			s_logger.info("Starting a new thread to delete HD file from local disk asynchronously - "
					+ metaData.getLocalFilePath());
			// The thread is not joined, so doWork can return before the file is gone.
			Thread thread = new Thread(cleanUpThread);
			thread.start();
		}
	}

	/**
	 * The local copy requires SAVE exactly, unlike the leak-suspect writer, which accepts anything
	 * but DELETE. Both writes can happen, and when the request's StoreMan is not remote storage,
	 * the second write targets the same local JSON path.
	 */
	public void writeSuperPowerResponseToStorage(String json) {
		try {
			s_logger.info("Writting superpower JSON in storage.");
			StoreMan storeMan = null;

			if (LocalStoragePosition.SAVE == metaData.getHdFilesRemoteStatus().getStoreHDJSONLocally()) {
				storeMan = StoreMan.getLocalDisk();
				s_logger.info("Saving SuperPower response to local disk " + metaData.getLocalJSONFilePath()
						+ ", content: " + json);
				// Arrays.asList wraps the JSON as a one-line list for StoreMan.create.
				storeMan.create(metaData.getLocalJSONFilePath(), Arrays.asList(json));
				s_logger.info("Saved SuperPower response successfully to " + metaData.getLocalJSONFilePath());
			}

			if (RemoteStoragePosition.UPLOAD == metaData.getHdFilesRemoteStatus().getStoreHDJSONRemotely()) {

				storeMan = StoreMan.getInstance(request);

				String jsonStoragePath = storeMan.isRemoteStorage() ? metaData.getS3JSONFilePath()
						: metaData.getLocalJSONFilePath();

				s_logger.info("Sotring SuperPower response to: " + jsonStoragePath);
				storeMan.create(jsonStoragePath, Arrays.asList(json));
				s_logger.info("Stored SuperPower response successfully to " + jsonStoragePath);
			}

		} catch (Exception e) {
			s_logger.error("Failed to store the hd-api-response.json to storage - " + ExceptionUtil.getDetails(e));
			// Rethrown unchecked so that the catch in doWork's finally block sees it and rethrows
			// it in turn.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Failures are only logged, so an unwritable error file does not prevent the dump from being
	 * deleted.
	 */
	private void writeSuperPowerErrorFile(String error) {
		try {
			s_logger.info("Storing hd-superpower-error.txt file to storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			String errorFilePath = storeMan.isRemoteStorage() ? metaData.getS3SuperPowerStoragePath()
					: metaData.getLocalSuperPowerStoragePath();
			// The file name is appended with no separator, so the superpower storage path must end
			// with one.
			errorFilePath = errorFilePath + "hd-superpower-error.txt";
			List<String> content = new ArrayList<>(1);
			content.add(error);
			storeMan.create(errorFilePath, content);
			s_logger.info("Stored hd-superpower-error.txt file to " + errorFilePath);
		} catch (Exception e) {
			s_logger.error(
					"Failed to store the hd-superpower-error.txt file in storage - " + ExceptionUtil.getDetails(e));
		}
	}
}
