/*
 * Handles threshold-settings requests for the logged-in organisation and always answers with a
 * JSON Response. doGet and doPost both hand off to doProcess, which reads the threshold
 * parameters, checks that the session holds a user and an org, and dispatches on the type
 * parameter. That dispatch saves global values, adds an app, updates an app's values or deletes
 * apps. Each action writes its outcome into the one shared Response. doProcess then reloads the
 * org's thresholds from the DAO into CacheYCThreshold and sets the final status and message. Blank
 * numeric parameters become null so that the update path can keep the stored values.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.cache.CacheYCThreshold;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.AppSettingsHTMLBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCloudThresholdServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCloudThresholdServlet.class);
	/**
	 * FAILED_MSG is the message set on every failure path in this class.
	 */
	public static final String FAILED_MSG = "Sorry! Failed to insert threshold data";
	public static final String THRESHOLD_SUCCESS_CONFIRMATION = "Congratulations! Your values are saved successfully.";

	/**
	 * Request parameter names read by doProcess, and the values of the type parameter that it
	 * dispatches on.
	 */
	public static final String GC_MAX_PAUSE = "gcMaxPauseTime";
	public static final String GC_THROUGHPUT = "gcthroughput";
	public static final String DISK = "disk";
	public static final String MEMORY = "memory";
	public static final String CPU = "cpu";
	public static final String THREAD_CPU = "threadcpu";
	public static final String APPNAME = "appName";
	public static final String TYPE = "type";
	public static final String GLOBAL = "GLOBAL";
	public static final String APPSETTINGS = "appSetting";
	public static final String DELETE_APP_SETTINGS = "deleteAppSettings";
	public static final String DELETE_APP_SETTINGS_ROW = "deleteAppSettingsrow";
	public static final String GET_APP_NAMES = "getAppNames";
	public static final String UPDATE_THRESHOLD_VALUES = "updatethresholdvalues";
	public static final String THRESHOLD_TYPE = "thresholdType";
	public static final String DELETE_All_APPS = "deleteAllApps";
	public static final String DELETE_SELECTED_APPS = "deleteSelectedApps";
	/**
	 * Sent as the disk value by every action that doProcess dispatches.
	 */
	public static final String ZERO = "0";
	/**
	 * Separator for the app names in the selected_Apps parameter.
	 */
	public static final String DELIMITTER = ",";
	public static final String SELECTED_APPS= "selected_Apps";
	public static final String SOCKET_READ_THREADS_SIZE= "socketRead";

	/**
	 * Any exception escaping doProcess is only logged here, so the client gets whatever doProcess
	 * already printed; doPost does the same.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The early returns and the catch block still pass through finally, so every path that gets
	 * past getWriter prints one JSON Response.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		// The date format only affects Date fields serialized from the Response.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

		try {

			String appName = request.getParameter(APPNAME);
			String gcMaxPauseTimeThreshold = request.getParameter(GC_MAX_PAUSE);
			// StringUtil.isValid separates blank from supplied; null here tells
			// updateappThresholdValues to keep the stored limit.
			String gcMaxPauseTime =StringUtil.isValid(gcMaxPauseTimeThreshold) ? gcMaxPauseTimeThreshold:null;
			String gcthroughputThreshold = request.getParameter(GC_THROUGHPUT);
			String gcthroughput = StringUtil.isValid(gcthroughputThreshold)? gcthroughputThreshold: null;
			// Disk is never read from the request, so every action receives "0" for it.
			String disk=ZERO;
			String memoryThreshold = request.getParameter(MEMORY);
			String memory = StringUtil.isValid(memoryThreshold)?memoryThreshold:null;
			String cpuThreshold = request.getParameter(CPU);
			String cpu = StringUtil.isValid(cpuThreshold)?cpuThreshold:null;
			String threadCPUThreshold = request.getParameter(THREAD_CPU);
			String threadCPU= StringUtil.isValid(threadCPUThreshold)?threadCPUThreshold:null;
			String socketReadThreshold = request.getParameter(SOCKET_READ_THREADS_SIZE);
			String socketRead= StringUtil.isValid(socketReadThreshold)? socketReadThreshold:null;
			String type = request.getParameter(TYPE);
			request.getParameter(THRESHOLD_TYPE);

			// getSession() creates a session if none exists, so a request with no session reaches
			// the null user check and gets FAILED_MSG.
			HttpSession session = request.getSession();
			User loggedInUser = (User) session.getAttribute("user");
			if (loggedInUser == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}

			Org orgData = (Org) session.getAttribute("org");
			if (orgData == null) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}
			// A missing type parameter makes this switch on a null String throw
			// NullPointerException, which the catch turns into the failure reply. An unknown type
			// matches no case and goes straight on to the cache refresh.
			switch(type) {
				case GLOBAL: globalThresholdValues( orgData,appName,gcMaxPauseTime,gcthroughput,disk,memory,cpu,threadCPU,socketRead,res,request);
				break;
				
				case APPSETTINGS: appThresholdValues(orgData,appName,gcMaxPauseTime,gcthroughput,disk,memory,cpu,threadCPU,socketRead,res,request);
				break;
				
				case UPDATE_THRESHOLD_VALUES: updateappThresholdValues(orgData,appName,gcMaxPauseTime,gcthroughput,disk,memory,cpu,threadCPU,socketRead,res,request);
				break;
				
				// Delete-all gets the app names stored for the org from the DAO and deletes them
				// one by one.
				case DELETE_All_APPS: List<String> allAppNames = YCThresholdDAO.getAppNamesYCThreshold(orgData.getOrgId());
				deleteApps(res,orgData,allAppNames);
				res.setMessage("Congratulations we deleted all the apps");
				break;
				
				case DELETE_SELECTED_APPS: String selectedApps = request.getParameter(SELECTED_APPS);
				// Names are split on commas with no trimming, so "a,b" yields "a" and "b" while
				// "a, b" yields "a" and " b". A missing selected_Apps parameter throws and ends in
				// the catch.
				List<String> selected= Arrays.asList(selectedApps.split(DELIMITTER));
				deleteApps(res,orgData,selected);
				res.setMessage("Congratulations we deleted selected apps");
				break;
			}
			// The cache is refreshed for every type that gets this far, even when the action
			// failed or no case matched.
			int orgId = orgData.getOrgId();
			// Once DB is updated, fetch it again to update cache
			CacheYCThreshold.getThresholdSettingsCacheInstance().put(orgData.getOrgId(),YCThresholdDAO.select(orgId));
			// An action that failed has set status false, and keeps its failure in the reply.
			boolean failed = Boolean.FALSE.equals(res.getStatus());
			// A null status (no case matched, or a delete found no stored app) counts as success,
			// as does TRUE; only FALSE gives FAILED_MSG. This line replaces any message an action
			// set, so the delete messages above end as THRESHOLD_SUCCESS_CONFIRMATION.
			res.setMessage(failed ? FAILED_MSG : THRESHOLD_SUCCESS_CONFIRMATION);
			res.setStatus(!failed);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		} finally {
			// Generate json output.
			out.print(gson.toJson(res));
			out.flush();
		}

	}
	
	/**
	 * Every app writes its outcome into the same Response, so the status left after the loop is
	 * the one set by the last app that was found. For example, with [a, b] where a fails and b is
	 * deleted, the status ends TRUE.
	 */
	public static void deleteApps(Response res,Org orgData, List<String> selected) {
		try {
		for(String appname: selected) {
			deleteAppSettings(orgData,appname,res);
		}
		} catch (Exception e) { s_logger.error("Failed to delete the apps: "+ ExceptionUtil.getDetails(e)); 
		}
	}
	
	/**
	 * Asks the DAO to update the rows for one threshold type of an app. Fewer than one updated row
	 * is reported as a failure; otherwise the message names the threshold type.
	 */
	public static void deleteAppSettingsrow(Org orgData, String appName , String thresholdType,Response res) {
		int updateAppSettingsRows = new YCThresholdDAO().updateAppSettingsRows(orgData.getOrgId(), appName, thresholdType);
		if (updateAppSettingsRows < 1) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
			return;
		}
		res.setStatus(Boolean.TRUE);
		res.setMessage("delete the app settings"+thresholdType+" successfully");
	}

	/**
	 * An app with no stored row is skipped without touching the Response, so a name that does not
	 * exist leaves the previous status in place. A successful delete is reported in results, not
	 * in message.
	 */
	public static void deleteAppSettings(Org orgData, String appName , Response res) {
		try {
			//check if app exists in table
			YCThreshold threshold = new YCThresholdDAO().selectByOrgId(orgData.getOrgId(), appName);
			if(threshold == null) {
				return;
			}
			int delete = new YCThresholdDAO().deleteByOrgId(orgData.getOrgId(), appName);
			if (delete!=0) {
				res.setStatus(Boolean.TRUE);
				res.setResults("Delete the "+appName+" settings successfully");
			} else {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
			}
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_MSG);
		}
	}

	/**
	 * Updates the org's global row when selectByOrgIdForGlobal finds one, and otherwise inserts a
	 * row with a null app name. A DAO count of 0 means failure. On success the values are also
	 * kept in the session under YcThresholdGlobal.
	 */
	public static void globalThresholdValues(Org orgData,String appName,String gcMaxPauseTime,String gcthroughput,String disk,String memory,
			String cpu,String threadCPU,String socketRead,Response res,HttpServletRequest request) {
		try {
			YCThreshold threshold = new YCThresholdDAO().selectByOrgIdForGlobal(orgData.getOrgId(), appName);
			int saved;
			if(threshold != null) {
				saved = new YCThresholdDAO().updateByOrgIdGlobal(gcMaxPauseTime, gcthroughput, cpu, memory, disk, threadCPU,socketRead,orgData.getOrgId(), appName);
			} else {
				saved = new YCThresholdDAO().insert(orgData.getOrgId(), null, gcMaxPauseTime, gcthroughput, cpu, memory, disk, threadCPU,socketRead, false);
			}
			if(saved==0) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(FAILED_MSG);
				return;
			}
			// The session copy carries the appName parameter, while the inserted row uses null.
			YCThreshold ycThreshold = new YCThreshold(orgData.getOrgId(), appName, gcMaxPauseTime, gcthroughput, cpu, memory, disk,threadCPU,socketRead, false); 
			request.getSession().setAttribute("YcThresholdGlobal", ycThreshold);
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);;
			res.setMessage(FAILED_MSG);
		}
		
	}

	/**
	 * Only adds settings for an app that has none yet. If a row for the app already exists,
	 * nothing is written, results holds just the app name, and the status is still TRUE. For a new
	 * app, results holds the HTML table built from the inserted values.
	 */
	public static void appThresholdValues(Org orgData, String appName, String gcMaxPauseTime, String gcthroughput,
			String disk, String memory, String cpu, String threadCPU, String socketRead, Response res, HttpServletRequest request) {
		try {
			YCThreshold threshold = new YCThresholdDAO().selectByOrgId(orgData.getOrgId(), appName);
			if(threshold != null)   {
				res.setResults(appName);

			} else {
				int isInserted = new YCThresholdDAO().insert(orgData.getOrgId(), appName, gcMaxPauseTime,gcthroughput, cpu, memory, disk,threadCPU,socketRead,Boolean.FALSE);

				if(isInserted==0) {

					res.setStatus(Boolean.FALSE);
					res.setMessage(FAILED_MSG);
					return;
				}
				StringBuilder builder = new StringBuilder();
				YCThreshold ycThreshold = new YCThreshold(orgData.getOrgId(), appName, gcMaxPauseTime, gcthroughput, cpu, memory, disk,threadCPU,socketRead, Boolean.FALSE);
				String table=	AppSettingsHTMLBuilder.buildTable(builder, ycThreshold , appName,request);
				res.setResults(table);
			}
			res.setStatus(Boolean.TRUE);;
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);;
			res.setMessage(FAILED_MSG);
		}
		
	}
	/**
	 * Merges the request values over the stored row and writes the result back; an app with no
	 * stored row gets status TRUE and no results. A null value keeps the stored one, and so does
	 * an out-of-range value. GC pause, throughput and disk must lie in [0, 100], so "150" keeps
	 * the stored value; memory, CPU, thread CPU and socket read only reject negatives. Non-numeric
	 * input makes Float.parseFloat throw and ends in the catch.
	 */
	public static void updateappThresholdValues(Org orgData, String appName, String gcMaxPauseTime, String gcthroughput,
			String disk, String memory, String cpu, String threadCPU, String socketRead, Response res, HttpServletRequest request) {
		try {
			YCThreshold threshold = new YCThresholdDAO().selectByOrgId(orgData.getOrgId(), appName);
			if(threshold != null)   {
				YCThreshold ycThreshold =null;
				String gcpauseTime;
				if(gcMaxPauseTime==null) {
					gcpauseTime = threshold.getGcPauseTimeLimit();
				} else {
					if(Float.parseFloat(gcMaxPauseTime) <0 || Float.parseFloat(gcMaxPauseTime) >100 ) {
						gcMaxPauseTime = threshold.getGcPauseTimeLimit() ;
					}
					gcpauseTime = gcMaxPauseTime;
				}
				String gcThroughput ;
				if(gcthroughput==null) {
					gcThroughput = threshold.getGcThroughputLimit();
				} else {
					if(Float.parseFloat(gcthroughput) <0|| Float.parseFloat(gcthroughput) >100) {
						gcthroughput = threshold.getGcThroughputLimit();
					}
					
					gcThroughput=gcthroughput;
				}
				String diskPercentage ;
				if(disk==null) {
					diskPercentage = threshold.getDiskPercentageLimit();
				} else {
					if(Float.parseFloat(disk) <0|| Float.parseFloat(disk) >100) {
						diskPercentage = threshold.getDiskPercentageLimit();
					} else {
						diskPercentage = disk;

					}
				}
				String memoryPercentage ;
				if(memory==null) {
					memoryPercentage = threshold.getMemoryPercentageLimit();
				} else {
					if(Float.parseFloat(memory) <0) {
						memoryPercentage = threshold.getMemoryPercentageLimit();
					} else {
						memoryPercentage = memory;
					}
				}
				String cpuPercentage ;
				if(cpu==null) {
					cpuPercentage = threshold.getCpuPercentageLimit();
				} else {
					if(Float.parseFloat(cpu) <0) {
						cpuPercentage = threshold.getCpuPercentageLimit();
					} else {
						cpuPercentage = cpu;
					}
				}
				String threadCPUPercentage;
				if(threadCPU == null) {
					threadCPUPercentage = threshold.getThreadCpuPercentage();
				} else {
					if(Float.parseFloat(threadCPU) <0) {
						threadCPUPercentage = threshold.getThreadCpuPercentage();
					} else {
						threadCPUPercentage = threadCPU;
					}
				}

				String socketReadSize;
				if(socketRead== null) {
					socketReadSize = threshold.getSocketThreadsSize();
				} else {
					if(Float.parseFloat(socketRead) <0) {
						socketReadSize = threshold.getSocketThreadsSize();
					} else {
						socketReadSize = socketRead;
					}
				}

				// Here disk comes before memory and CPU, while the YCThreshold constructor below
				// takes CPU, memory, then disk.
				int isUpdated = new YCThresholdDAO().updateByOrgId(gcpauseTime, gcThroughput, diskPercentage, memoryPercentage, cpuPercentage,threadCPUPercentage,socketReadSize,orgData.getOrgId(), appName);
				if(isUpdated==0) {
					res.setStatus(Boolean.FALSE);;
					res.setMessage(FAILED_MSG);
					return;
				}
				ycThreshold = new YCThreshold(orgData.getOrgId(), appName, gcpauseTime, gcThroughput, cpuPercentage, memoryPercentage, diskPercentage,threadCPUPercentage,socketReadSize, Boolean.FALSE);
				// For display, each blank stored value is replaced by the default from the
				// Threshold enum for this app and request. The row just written keeps the blank.
				gcMaxPauseTime = StringUtil.isValid(ycThreshold.getGcPauseTimeLimit()) ? ycThreshold.getGcPauseTimeLimit():String.valueOf(Threshold.GC_MAX_PAUSE_TIME.value(appName, request));
				gcthroughput = StringUtil.isValid(ycThreshold.getGcThroughputLimit())  ? ycThreshold.getGcThroughputLimit():String.valueOf(Threshold.GC_THROUGHPUT_PERCENTAGE.value(appName, request));
				cpu = StringUtil.isValid(ycThreshold.getCpuPercentageLimit()) ? ycThreshold.getCpuPercentageLimit():String.valueOf(Threshold.APP_CPU_PERCENTAGE.value(appName, request));
				memory = StringUtil.isValid(ycThreshold.getMemoryPercentageLimit()) ? ycThreshold.getMemoryPercentageLimit() :String.valueOf(Threshold.APP_MEMORY_PERCENTAGE.value(appName, request));
				disk = ZERO ;
				threadCPU = StringUtil.isValid(ycThreshold.getThreadCpuPercentage()) ?ycThreshold.getThreadCpuPercentage():String.valueOf(Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(appName, request));
				socketRead = StringUtil.isValid(ycThreshold.getSocketThreadsSize()) ? ycThreshold.getSocketThreadsSize():String.valueOf(Threshold.SOCKET_THREADS_SIZE.value(appName, request));
				// Values go to buildTableRows by position in this order: pause, throughput,
				// memory, CPU, thread CPU, socket read. Disk is left out.
				String[] values = {gcMaxPauseTime,gcthroughput,memory,cpu,threadCPU,socketRead};

				String tableRows = AppSettingsHTMLBuilder.buildTableRows(values ,appName);
				res.setResults(tableRows);
			}
			res.setStatus(Boolean.TRUE);;
		} catch (Exception e) {
			s_logger.error("Failed to update threshold data: " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);;
			res.setMessage(FAILED_MSG);
		}
	}
}
