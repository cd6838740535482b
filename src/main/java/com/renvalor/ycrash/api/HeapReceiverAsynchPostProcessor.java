/*
 * Saves the JSON returned by a heap dump analysis into the incident's storage folder through
 * StoreMan. The constructor only keeps the analysis context; writeHDAPIResponseToStorage works
 * from its own arguments, and any failure is logged rather than thrown.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files the outcome of a heap dump analysis into its incident.
 */
public class HeapReceiverAsynchPostProcessor {

	private static final Logger s_logger = LogManager.getLogger(HeapReceiverAsynchPostProcessor.class);

	private final FileIdentifier fid;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final AuthData authData;
	private final HDMetaData metaData;

	public HeapReceiverAsynchPostProcessor(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response,
			AuthData authData, HDMetaData metaData) {
		this.fid = fid;
		this.request = request;
		this.response = response;
		this.authData = authData;
		this.metaData = metaData;
	}

	/**
	 * Writes the heap API response as hd-api-response.json into the incident folder; the incident
	 * is the one CalendarIncidentBuilder.create put on the request, else the request's own.
	 */
	public void writeHDAPIResponseToStorage(HttpServletRequest request, HDMetaData metaData, String json) {
		try {
			// CalendarIncidentBuilder.CHILD_REQUEST may hold another request; any value that is
			// not a request is ignored and the current request is used.
			Object child = request.getAttribute(CalendarIncidentBuilder.CHILD_REQUEST);
			HttpServletRequest incidentRequest = child instanceof HttpServletRequest ? (HttpServletRequest) child : request;
			// StoreMan comes from the current request even when the folder is computed from the
			// child request.
			StoreMan storeMan = StoreMan.getInstance(request);
			// The file name is appended straight to the folder text that computeStorageDir
			// returns.
			String path = storeMan.computeStorageDir(incidentRequest, Workflow.RCA).toString() + YCrashDataType.HEAP_DUMP.fileName();
			storeMan.create(path, Collections.singletonList(json));
		} catch (Exception e) {
			// Failures are only logged; the caller cannot tell that the file was not written.
			s_logger.error("Failed to write the heap dump response to storage: " + ExceptionUtil.getDetails(e));
		}
	}
}
