/*
 * Runs as a background job that finds leak suspects in an already opened heap snapshot, saves the
 * results and records the outcome on the shared HDMetaData status. doWork calls getLeakSuspect,
 * which asks HDAnalyzerImpl for the suspects. If the result is successful and non-null, it first
 * writes the whole result as JSON to local disk and remote storage, each as the metadata's storage
 * positions allow, and then writes the problem list on its own. The request picks the storage
 * instance for remote writes, and the metadata supplies every target path.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.ExceptionUtil;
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
	private HDMetaData metaData;
	private HttpServletRequest request;
	private ISnapshot snapshot;
	
	/**
	 * Leaves all three fields null; only the three-argument constructor sets them.
	 */
	public  LeakSuspectAsyncProcessor() {
		
	}
	
	public LeakSuspectAsyncProcessor(HDMetaData metaData, ISnapshot snapshot, HttpServletRequest request) {
		this.metaData = metaData;
		this.request = request;
		this.snapshot = snapshot;
	}
	
	@Override
	public Object doWork() throws Exception {
		getLeakSuspect();
		// Returns true even when analysis or storage failed; the real outcome is the leak-suspect
		// status on metaData.
		return true;
	}
	
	public void getLeakSuspect() {
		try {
			s_logger.info("Started calculating the leak suspect asynchronously");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0L);
			
			// A failed or null analysis result writes nothing but still falls through and marks
			// the status COMPLETED.
			if (leakSuspects.getStatus() && leakSuspects.getResult() != null) {
				uploadLeakSuspect(leakSuspects.getResult());
				uploadProblems(leakSuspects.getResult());
			}
			
			// The two write steps log and swallow their own exceptions, so this can read COMPLETED
			// even when a write did not succeed.
			metaData.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
			s_logger.info("Completed calculating the leak suspect asynchronously");
		} catch (Exception e) {
			s_logger.error("Failed to calculate the leak suspect - "+ExceptionUtil.getDetails(e));
			metaData.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.FAILED);
		} 
	}
	
	private void uploadLeakSuspect(LeakSuspect ls) {
		try {
			Gson gson = new Gson();
			String leakSuspectStr = gson.toJson(ls);

			// The JSON is kept as one byte array so that each destination below reads a fresh
			// stream over the same content.
			byte[] bytes=new byte[0];
			
			try (InputStream input = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))) {
				 bytes = IOUtils.toByteArray(input);
			}
			
			// Any local position other than DELETE writes the JSON to the local leak-suspect path.
			if (LocalStoragePosition.DELETE != metaData.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				StoreMan storeMan = StoreMan.getLocalDisk();
				try(InputStream inputStreamLS = new ByteArrayInputStream(bytes)){
					storeMan.create(metaData.getLocalLeakSuspectFilePath(), inputStreamLS);
					s_logger.info("Stored leak-suspect.json on local disk...");
				}
			}
			
			// Only UPLOAD sends the JSON to remote storage; the path then depends on whether the
			// StoreMan built from the request is remote.
			if (RemoteStoragePosition.UPLOAD == metaData.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
				s_logger.info("Started uploading leak-suspect.json to remote storage...");
				
				StoreMan storeMan = StoreMan.getInstance(request);
				String filePath = getLeakSuspectStoragePath(storeMan);
				try(InputStream inputStreamLS = new ByteArrayInputStream(bytes)){
					storeMan.create(filePath, inputStreamLS);
					s_logger.info("Uploaded leak-suspect.json to remote storage...");
				}
			} else {
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
			}
		} catch (Exception e) {
			s_logger.error("Failed to upload leak suspect result to storage - "+ExceptionUtil.getDetails(e));
		}
	}
	
	private void uploadProblems(LeakSuspect ls) {
		
		try {
			s_logger.info("Finding problems in heap dump...");
			// A false hasProblem, a null list or an empty list each skip the problem file
			// entirely.
			if (!ls.hasProblem() || ls.getProblems() == null || ls.getProblems().isEmpty()) {
				s_logger.info("The tool couldn't find any problem in your heap dump...");
				return ;
			}
			s_logger.info("Found "+ls.getProblems().size()+" problems in heap dump...");
			
			s_logger.info("Storing problems to storage...");
			Gson gson = new Gson();
			String str = gson.toJson(ls.getProblems());
			
			InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			// Unlike the leak-suspect JSON, problems go only to the StoreMan built from the
			// request, with no separate local copy and no check of the remote storage position.
			StoreMan storeMan = StoreMan.getInstance(request);
			
			String problemFilePath = getProblemFilePath(storeMan);
			// The folder path is joined straight to the file name, so it must already end with a
			// separator.
			problemFilePath += "hd-eat-problem.json";
			
			storeMan.create(problemFilePath, is);
			s_logger.info("Stored problems to storage successfully...");
			 
		} catch (Exception e) {
			s_logger.error("Failed to upload problems - "+ExceptionUtil.getBriefDetails(e));
		}
	
	}


	private String getLeakSuspectStoragePath(StoreMan storeMan ) {
		// A remote StoreMan gets the S3 path; otherwise the local path is used, which is the same
		// file the local-disk step writes.
		return storeMan.isRemoteStorage() ? metaData.getS3LeakSuspectFilePath() : metaData.getLocalLeakSuspectFilePath();
	}
	
	private String getProblemFilePath(StoreMan storeMan ) {
		return storeMan.isRemoteStorage() ? metaData.getS3EATFolderPath() : metaData.getLocalEATFolderPath();
	}
	
	
	
}
