/*
 * Ties heap dump uploads into the incident calendar. create builds a mock child request carrying
 * timestamp, device, data type "meta" and API key, writes metadata when none exists yet, and
 * returns the storage directory. writeMetadataNotes and uploadMetaDataNotes later write metadata,
 * insert the report row and add one incident row per storage directory. createHDDetails stores the
 * heap dump JSON response, and createIncidentHD stores EAT data either inline or on a background
 * thread. Most methods catch and log their exceptions, returning null, false, a default or nothing
 * instead of throwing.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.HeapReceiverAsynchPostProcessor;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarIncidentBuilder {
	private static final Logger s_logger = LogManager.getLogger(CalendarIncidentBuilder.class);
	/**
	 * Attribute key under which create leaves the mock child request on the incoming request.
	 */
	public static final String CHILD_REQUEST = "childRequest";
	public static final String WEB_UPLOAD = "Web Upload";
	public static final String API_UPLOAD = "API Upload";
	/**
	 * Returned by getDevice only when resolving the device throws.
	 */
	public static final String DEFAULT_DEVICE = "device";
	/**
	 * Request parameter used as the device when "de" is missing or invalid.
	 */
	public static final String HOST = "host";
	
	/**
	 * Returns null outside a YC deployment or on any failure, so callers must handle null.
	 * Otherwise it returns the RCA storage directory that the child request maps to.
	 */
	public static StringBuilder create(HttpServletRequest request, HttpServletResponse response, String tags) {
		try {
			if (!AppOffering.isYCDeployment()) {
				return null;
			}
			
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			childRequest.setParameter("ts", getTimestamp(request));
			childRequest.setParameter("de", getDevice(request));
			// Data type "meta" makes the child request address the metadata record.
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			
			// The org is copied onto the child request before the existence check, which computes
			// its storage path from that child request.
			request.setAttribute(CHILD_REQUEST, childRequest);
			CloudUtil.setOrgInChildRequest(request, childRequest);

			// Metadata is built and analyzed only when no metadata file exists yet, so repeat
			// calls for the same timestamp and device reuse the existing record. The existence
			// check uses an org-based StoreMan, while the returned directory comes from a
			// local-disk StoreMan.
			if (!isMetaDataFileExist(request, childRequest)) {
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				// Each value falls back when the request parameter is invalid: server time zone,
				// current timestamp, then the heap dump app name.
				String timezone = StringUtil.isValid(request.getParameter("timezone")) ? request.getParameter("timezone") : GCAPIServlet.getTimeZone();
				String timestamp = StringUtil.isValid(request.getParameter("timestamp")) ? request.getParameter("timestamp") : BundleUploadServlet.getTimeStamp();
				String appName = StringUtil.isValid(request.getParameter("appName")) ? 
						request.getParameter("appName") : ycReceiver.appName(YCrashDataType.HEAP_DUMP);
				ycReceiver.analyze(null, null, 
						ycReceiver.buildMetaDataForCoolTools(getDevice(request), appName, tags, childRequest, timezone, timestamp), 
						childRequest, null, null, null, null, false);
			}
			
			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			return storageDir;
		} catch(Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public static void uploadMetaDataNotes(HttpServletRequest request, MockHttpServletRequest mockRequest, HDMetaData hdMetaData, int problemCount, 
			StoreMan storeMan, String storageDir, String storageFilePath) {
		
		try {
			s_logger.info("Storing metadata and notes file to storage...");
			new MockHttpServletRequest();
			// A valid timestamp in hdMetaData is used as is. Otherwise the "ts" parameter, or the
			// current time, is normalized with the zone ID.
			String tsRequest = getTimestamp(request, hdMetaData);
			
			// The report row is inserted before any of the checks below, so it is written even for
			// uploads that get no incident row.
			YCReceiverServlet.insertYcReportData(mockRequest);
			s_logger.info("Inserted record into yc_report table.");
			
			s_logger.info("Problem count - " + problemCount);
			if (problemCount > 0) {
				// The error count goes to notes only when problems were found. storageDir is
				// wrapped because the writer takes a StringBuilder.
				NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemCount, new StringBuilder(storageDir));
				s_logger.info("Stored metadata and notes file to storage...");
			}
			
			// Together these branches return whenever isYcrashReport is true, whatever the web and
			// multipart flags are. The incident row is therefore written only for other uploads.
			if (!hdMetaData.isWebRequest() && !hdMetaData.isMultipartRequest() && hdMetaData.isYcrashReport()) {
				return;
			} else if (hdMetaData.isYcrashReport()) {
				return;
			}
			
			// Unlike writeMetadataNotes, the zone and timestamp come from hdMetaData here, not
			// from request parameters.
			String timezone = StringUtil.isValid(hdMetaData.getTimezone()) ? hdMetaData.getTimezone() : GCAPIServlet.getTimeZone();
			String timestamp = StringUtil.isValid(hdMetaData.getTimestamp()) ? hdMetaData.getTimestamp() : BundleUploadServlet.getTimeStamp();
			
			MetaData metaData = storeMan.readMetaData(storageDir);
			Notes notes = storeMan.readNotes(storageDir);
			
			// App name chain: metadata app name, then host name, then hdMetaData's incident name,
			// then "HeapHero-upload".
			String appName = metaData.getAppName();
			s_logger.info("AppName from metadata - " + appName);
			if (!StringUtil.isValid(appName)) {
				appName = metaData.getHostName();
				if (!StringUtil.isValid(appName)) {
					appName = StringUtil.isValid(hdMetaData.getAppNameForYCIncidentName()) ? 
							hdMetaData.getAppNameForYCIncidentName() : "HeapHero-upload";
				}
			}

			String tags = notes.getTags();
			s_logger.info("Tags from notes - " + tags);
			// Tags stored in notes win. Otherwise a cool-tools upload of "a.hprof" tagged "prod"
			// gives "a.hprof,Web Upload,prod", and an untagged API upload gives "API Upload".
			if (!StringUtil.isValid(tags)) {
				String tag = (hdMetaData.isCoolToolsRequest() || hdMetaData.isRemoteLocation()) ? hdMetaData.getHDFileName() + ",Web Upload" : API_UPLOAD;
				tags = StringUtil.isValid(hdMetaData.getYcIncidentTag()) ? tag+","+hdMetaData.getYcIncidentTag() : tag;				
			}
			
			LocalDateTime createAt = YCFinServlet.getCreateAt(tsRequest);
			YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
			// One incident row per storage directory. A second call for the same directory returns
			// here without inserting.
			YCIncidentInfo ycInfo = ycIncidentsDAO.selectIncidentByFilepath(storageDir);
			if (ycInfo != null) {
				s_logger.info("Record already exists in yc_incidents_info for fileapth - " + storageDir);
				return;
			}

			s_logger.info("Inserting new record in yc_incidents_info");
			// The second field is year and month of createAt joined by "-". The last flag records
			// whether problems were found.
			YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(hdMetaData.getYcOU(), 
					createAt.getYear()+"-"+YCUtil.getObsoluteValue(createAt.getMonthValue()), timestamp, appName,
					hdMetaData.getYcDevice(), 
					tags, 
					false, storageDir, "", createAt, timezone, problemCount > 0);
			ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);

			s_logger.info("Inserted record in yc_incidents_info table");
			
		} catch(Exception e) {
			s_logger.error("Failed to upload metadata and notes file to storage - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Does nothing under the HeapHero app or when a metadata file already exists at
	 * storageFilePath. The analysis count is recorded as "HD" before metadata is analyzed.
	 */
	public static void writeMetadataNotes(HttpServletRequest request, MockHttpServletRequest mockRequest, 
			HDMetaData hdMetaData, StoreMan storeMan, String storageFilePath) {
		
		try {
			if (App.HEAP_HERO == App.getApp()) {
				return;
			}
			
			if (!isMetaDataFileExist(storageFilePath, storeMan)) {
				s_logger.info("metadata.txt file doesn't exist in storage. Writing file to storage...");
				
				// Same tag rule as in uploadMetaDataNotes, but no notes are consulted.
				String tag = (hdMetaData.isCoolToolsRequest() || hdMetaData.isRemoteLocation()) ? hdMetaData.getHDFileName() + ",Web Upload" : "API Upload";
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				ycReceiver.writeAnalysisCount(mockRequest, false, "HD");
				String timezone = StringUtil.isValid(request.getParameter("timezone")) ? request.getParameter("timezone") : GCAPIServlet.getTimeZone();
				String timestamp = StringUtil.isValid(request.getParameter("timestamp")) ? request.getParameter("timestamp") : BundleUploadServlet.getTimeStamp();
				String appName = StringUtil.isValid(hdMetaData.getAppNameForYCIncidentName()) ? hdMetaData.getAppNameForYCIncidentName() : "HeapHero-upload";
				String tags = StringUtil.isValid(hdMetaData.getYcIncidentTag()) ? tag+","+hdMetaData.getYcIncidentTag() : tag;
				// This buildMetaDataForCoolTools call passes device, data type, tags, then app
				// name, a different argument list from the one in create.
				ycReceiver.analyze(null, null, 
						ycReceiver.buildMetaDataForCoolTools(hdMetaData.getYcDevice(), YCrashDataType.HEAP_DUMP, tags, appName, timezone, timestamp), 
						mockRequest, 
						null, null, null, null, false);
			}			
		} catch(Exception e) {
			s_logger.error("Failed to write metadata and notes - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Returns false both when the file is absent and when computing the path or checking throws. A
	 * failed check therefore leads create to write metadata again.
	 */
	public static boolean isMetaDataFileExist(HttpServletRequest request, HttpServletRequest childRequest) {
		try {
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, storeMan.separator(), childRequest);
			return storeMan.doesFileExist(storageFilePath);
		} catch(Exception e) {
			s_logger.error("Failed to handle isMetaDataFileExist: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Same contract, with the path already computed by the caller.
	 */
	public static boolean isMetaDataFileExist(String storageFilePath, StoreMan storeMan) {
		try {
			return storeMan.doesFileExist(storageFilePath);
		} catch(Exception e) {
			s_logger.error("Failed to handle isMetaDataFileExist: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Resolution order is "de", then "host", then the part of the host port before the first "-",
	 * so "node1-8080" gives "node1".
	 */
	public static String getDevice(HttpServletRequest request) {
		try {
			String deRequest = StringUtil.isValid(request.getParameter("de")) ? request.getParameter("de") : request.getParameter(HOST);
			if (StringUtil.isValid(deRequest)) {
				return deRequest;
			}
			return LCFilter.getHostPort().split("-")[0];
		} catch(Exception e) {
			s_logger.error("Failed to handle the getTimestamp: "+ExceptionUtil.getDetails(e));
		}
		return DEFAULT_DEVICE;
	}
	
	/**
	 * On failure the value is returned unnormalized, and it is null when no "ts" was sent.
	 */
	public static String getTimestamp(HttpServletRequest request) {
		String tsRequest = request.getParameter("ts");
		try {
			// Convert the timezone of timestamp
			if (StringUtil.isValid(tsRequest)) {
				tsRequest = TimeNormalizer.normalizeTimestamp(tsRequest, request.getParameter("timezoneId") );
			} else {
				// Fall back to the current timestamp in the server's timezone
				tsRequest = TimeNormalizer.normalizeTimestamp(BundleUploadServlet.getTimeStamp(), CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId()));
			}
			
		} catch(Exception e) {
			s_logger.error("Failed to covert timestamp to timezone: " + ExceptionUtil.getDetails(e));
		}
		return tsRequest;
	}

	/**
	 * A valid explicit timestamp is returned unchanged, without normalization.
	 */
	public static String getTimestamp(HttpServletRequest request, String timestamp, String timezoneId) {
		String tsRequest = null;
		try {
			if (StringUtil.isValid(timestamp)) {
				return timestamp;
			}
			
			tsRequest = request.getParameter("ts");
			// A missing "ts" falls back to the current timestamp.
			if (!StringUtil.isValid(tsRequest)) {
				tsRequest = BundleUploadServlet.getTimeStamp();
			}
			
			if (StringUtil.isValid(tsRequest)) {
				// The zone ID argument wins over the request's "timezoneId". With neither, the
				// timestamp is returned unnormalized.
				if (!StringUtil.isValid(timezoneId)) {
					timezoneId = request.getParameter("timezoneId");
				}
				
				if (StringUtil.isValid(tsRequest) && StringUtil.isValid(timezoneId)) {
					tsRequest = TimeNormalizer.normalizeTimestamp(tsRequest, timezoneId);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to covert timestamp to timezone: " + ExceptionUtil.getDetails(e));
		}
		// On failure this holds whatever was assigned before the exception, possibly null.
		return tsRequest;
	}

	
	/**
	 * Not guarded by a try block, so it depends on metadata being non-null.
	 */
	public static String getTimestamp(HttpServletRequest request, HDMetaData metadata) {
		return getTimestamp(request, metadata.getTimestamp(), metadata.getTimezoneId());
	}
	
	public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) {
		// A json of exactly "true" skips storing. Any other string is passed on with no response
		// object and is written as given.
		if (json.equals("true")) {
			return;
		}
		createHDDetails(null, metaData, json, request, response);
	}
	
	/*
	 * Writes the heap dump API response to storage, building the JSON when none is given
	 */
	public static void createHDDetails(HeapHeroJSONResponse apiResponse, HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response) {
		try {
			if (!AppOffering.isYCDeployment()) {
				return;
			}
			
			// A fresh post-processor per call, given only the request, response and metadata.
			HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null, request, response, null, metaData);
			// With no JSON supplied, the graph URL is set as both graph and web report on
			// apiResponse, then rendered as JSON.
			if (json == null) {
				String graphURL = YCReceiverServletHeap.buildGraphURL(request, null, metaData);
				apiResponse.setGraphURL(graphURL);
				apiResponse.setWebReport(graphURL);
				json = (String) YCReceiverServletHeap.buildResponseObject(AcceptType.JSON, apiResponse, request);
			}
			asynchPP.writeHDAPIResponseToStorage(request, metaData, json);
		} catch(Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Create heap dump incident inside YC
	 */
	public static void createIncidentHD(HDMetaData metaData, HttpServletRequest request, boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			EATStorageAsyncParserProcessor esapp = new EATStorageAsyncParserProcessor(metaData, storeMan);
			// Synchronous calls and receiver instances store everything on this thread and return,
			// skipping the steps below.
			if (YCReceiverServletHeap.isSynchCall(request) || CloudUtil.isReceiverInstance()) {
				s_logger.info("Staring to store EAT data synchronously to storage...");
				esapp.storeSynchronously(isEATParsed, isSuperPowerParsed, problemsCount, storeMan);
				return;
			}
			
			// No index files are counted when EAT parsing did not happen.
			int indexFileCount = isEATParsed ? esapp.getIndexFileCount() : 0;
			s_logger.info("Total EAT index file count - " + indexFileCount);
			
			esapp.uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, indexFileCount);
			
			// When the app is not heaphero, delete the hd-analysis-in-progress.txt file
			if (App.HEAP_HERO != App.getApp()) {
				// The progress file is removed only after the metadata upload, and only outside
				// HeapHero.
				storeMan.delete(esapp.getHDAnalysisProgessFilePath(metaData, storeMan));
				s_logger.info("Deleted hd-analysis-in-progress.txt file...");
			}
			
			// Without EAT output there are no index files to store in the background.
			if (!isEATParsed) {
				return;
			}
			
			s_logger.info("Creating a new thread to store EAT index files asynchrousnly...");
			// The thread is not joined, and exceptions raised inside it are not caught by this
			// method's catch.
			Thread thread = new Thread(esapp);
			thread.start();
		} catch(Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}
}
