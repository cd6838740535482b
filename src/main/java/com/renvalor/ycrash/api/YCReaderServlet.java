/*
 * Serves stored capture artifacts back to an authorized caller over GET or POST. The request's
 * data type is mapped to a file under the RCA storage directory, which is read through StoreMan
 * and written in the accepted response type. Thread dump, GC and heap dump content goes out as a
 * text block, app log content is wrapped as {"appLog": ...}, and any other type gets "no data
 * found!". Each stored line is HTML-encoded and prefixed by "<br>" when a content-type parameter
 * is present, otherwise by a newline.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCReaderServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCReaderServlet.class);
	
	public static final String NO_DATA = "no data found!";
	public static final String ROOT_ELEMENT = "ycrashReader";
	public static final String CONTENT_TYPE = "content-type";

	public void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
		try {
			final AcceptType acceptType = BaseAPIServlet.acceptType(request);
			s_logger.info("Accept Type: " + acceptType);
			
			StoreMan storeMan = StoreMan.getInstance(request);
			
			// The response is passed to isAuthorized; when it reports the caller as unauthorized,
			// this method returns without writing anything further.
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, ROOT_ELEMENT);
			if (!authData.isAuthorized())
				return;
			
			YCrashDataType dataType = YCReceiverServlet.getDataType(request);
			s_logger.info("Received request for: " + dataType.getText());
			// The three capture types share one branch, because readContent alone decides which
			// path each of them reads.
			switch (dataType) {
				case THREAD_DUMP:
				case GC:
				case HEAP_DUMP:
				{
					String content = readContent(storeMan, dataType, request);
					HttpResponseUtil.writeResponse(response, content, acceptType);
					break;
				}
				
				case APP_LOG:
				{
					String appLogContent = readContent(storeMan, dataType, request);
					JSONObject appLogJSON = new JSONObject();
					appLogJSON.put("appLog", appLogContent); 
					HttpResponseUtil.writeResponse(response, appLogJSON.toString(), acceptType);
					break;
				}				
				
				default:
					HttpResponseUtil.writeResponse(response, NO_DATA, acceptType);
				break;
			}	
		} catch (Exception e) {
			// Any failure in type detection, reading or writing is logged and returned as an error
			// under the "ycrashReader" root. The accept type is computed again here because the
			// earlier local is out of scope.
			s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
			BaseAPIServlet.writeErrorResponse(response, e, 
					"Failed to handle the request", 
					BaseAPIServlet.acceptType(request), ROOT_ELEMENT);
		}
	}
	
	/**
	 * Never throws: a path or read failure is logged and an empty string is returned, so the
	 * caller writes empty content instead of an error.
	 */
	private static String readContent(StoreMan storeMan, YCrashDataType dataType, HttpServletRequest request) {
		StringBuilder singleLineContent = new StringBuilder();
			try {

				StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
				
				// Heap dump records sit one level deeper, under hd/superpower/ inside the RCA
				// directory.
				if (dataType == YCrashDataType.HEAP_DUMP) {
					storageDir.append("hd")
						.append(storeMan.separator())
						.append("superpower")
						.append(storeMan.separator());
				}
				
				// App logs resolve to <dir>logs<sep><logName>.txt, so logName "gc" with separator
				// "/" ends the path in "logs/gc.txt". Every other type takes its path from
				// YCReceiverServlet.computeCrashRecordFilePath.
				String storageFilePath = (dataType == YCrashDataType.APP_LOG) ? 
						storageDir.append("logs")
							.append(storeMan.separator())
							.append(logFileName(request.getParameter("logName"), String.valueOf(storeMan.separator())))
							.append(".txt").toString() :
								YCReceiverServlet.computeCrashRecordFilePath(
										storageDir, dataType, storeMan.separator(), request);
				
				List<String> content = storeMan.read(storageFilePath);
				s_logger.info("YCReaderServletTest : " + content.size());
				if (content != null) {
					for (String topHLine : content) {
						// The prefix is added before every line, including the first, so non-empty
						// output always begins with "<br>" or a newline.
						singleLineContent.append((StringUtil.isValid(request.getParameter(CONTENT_TYPE))) ? "<br>" : "\n")
								.append(SecurityUtil.forHtmlContent(topHLine));
					}	
				}
			} catch (Exception e) {
				s_logger.error("Failed to read content - " + ExceptionUtil.getDetails(e));
			} 
		return singleLineContent.toString();
	}

	private static String logFileName(String logName, String separator) {
		// A name containing '/', '\' or the storage separator is rejected, keeping it to a single
		// path segment. The exception is caught in readContent and gives empty content. A null
		// name is returned as is.
		if (logName != null && (logName.contains("/") || logName.contains("\\")
				|| (!separator.isEmpty() && logName.contains(separator)))) {
			throw new IllegalArgumentException("Invalid log name: " + logName);
		}
		return logName;
	}

}
