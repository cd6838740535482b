/*
 * Saves an organisation's app settings from request parameters and answers with a JSON Response.
 * doProcess parses the flags, requires a user and an org in the session, and then calls
 * insertUpdateAppSettings. That method inserts the settings row plus a history row when the org
 * has none, or updates both otherwise, and puts the rendered settings HTML into the Response. On
 * success the new YCAppsettings is stored in the session under YCAPPSETTINGS_SESSION.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.dao.YCAppSettingsDAO;
import com.renvalor.yccloud.dao.YCAppSettingsHistoryDAO;
import com.renvalor.yccloud.entity.YCAppsettings;
import com.renvalor.ycrash.report.AppSettingsHTMLBuilder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCAppSettingsServlet.class);

	/**
	 * Acts as a marker as well as a message: doProcess judges success by whether the Response
	 * message equals this string.
	 */
	public static final String FAILED_MSG = "Sorry! Failed to insert App Settings data";
	public static final String MASK_HEAP_DATA = "maskStatus";
	public static final String MASK_HEAP_TEXT = "maskText";
	public static final String HEADLINE_STATUS = "headlineStatus";
	public static final String HEADLINE_STATUS_TEXT = "headlineText";
	public static final String DOWNLOAD_DUMP = "dumpStatus";
	public static final String DELETE_REPORT_STATUS = "deleteStatus";
	public static final String DELETE_ADMIN_ACCESS = "deleteAdmin";
	public static final String DELETE_MEMBER_ACCESS = "deleteMember";
	public static final String DELETE_ADMIN = "Admin";
	public static final String DELETE_MEMBER = "Member";
	public static final String ALL = "All";
	public static final String PARALLEL_PROCESSING = "parallelProcessing";
	public static final String ONLY_TROUBLESHOOT_REPORT = "onlyTroubleshootReport";
	public static final String ONLY_PERFORMANCE_REPORT = "onlyPerformanceReport";
	public static final String YCAPPSETTINGS_SESSION = "ycappSettings";
	public static final String MACRO_METRICS = "macroMetrics";

	/**
	 * Exceptions escaping doProcess are only logged; nothing further is written to the response.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Response res = new Response();
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing flag
		// parameter reads as false.
		Boolean maskHeapData = Boolean.parseBoolean(request.getParameter(MASK_HEAP_DATA));
		String maskHeapText = request.getParameter(MASK_HEAP_TEXT);
		Boolean headlineStatus = Boolean.parseBoolean(request.getParameter(HEADLINE_STATUS));
		String headlineStatusText = request.getParameter(HEADLINE_STATUS_TEXT);
		// Fixed at false; the dumpStatus parameter is not read here.
		Boolean downloadDump = false;
		Boolean deleteReportStatus = Boolean.parseBoolean(request.getParameter(DELETE_REPORT_STATUS));
		Boolean adminDelete = Boolean.parseBoolean(request.getParameter(DELETE_ADMIN_ACCESS));
		Boolean memberDelete = Boolean.parseBoolean(request.getParameter(DELETE_MEMBER_ACCESS));
		Boolean parallelProcessing = Boolean.parseBoolean(request.getParameter(PARALLEL_PROCESSING));
		Boolean onlyTroubleshootingReport = Boolean.parseBoolean(request.getParameter(ONLY_TROUBLESHOOT_REPORT));
		Boolean onlyPerformanceReport = Boolean.parseBoolean(request.getParameter(ONLY_PERFORMANCE_REPORT));
		Boolean macroMetrics = Boolean.parseBoolean(request.getParameter(MACRO_METRICS));
		// Maps the two delete flags to one stored access value: both give "All", admin alone gives
		// "Admin", member alone gives "Member", and neither gives null.
		String adminMemberAcess = (adminDelete && memberDelete) ? ALL : (adminDelete ? DELETE_ADMIN : (memberDelete ? DELETE_MEMBER : null));
		s_logger.info("Download dump status:"+ downloadDump);
		HttpSession session = request.getSession();
		User loggedInUser = (User) session.getAttribute("user");
		// These early returns happen before the try, so the finally block does not run and no JSON
		// is written.
		if (loggedInUser == null) {
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
			return;
		}

		Org orgData = (Org) session.getAttribute("org");
		if (orgData == null) {
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
			return;
		}

		try {

			insertUpdateAppSettings(orgData, maskHeapData, maskHeapText,headlineStatus,headlineStatusText,downloadDump,deleteReportStatus,adminMemberAcess,parallelProcessing,onlyTroubleshootingReport,onlyPerformanceReport,macroMetrics,res,request);

			// insertUpdateAppSettings signals failure only by setting FAILED_MSG, so any other
			// message, including none, counts as success.
			if (!FAILED_MSG.equals(res.getMessage())) {
				YCAppsettings ycAppsettings = new YCAppsettings(orgData.getOrgId(), maskHeapData, maskHeapText, headlineStatus, headlineStatusText, downloadDump , deleteReportStatus, adminMemberAcess, parallelProcessing, onlyTroubleshootingReport, onlyPerformanceReport, macroMetrics);
				session.setAttribute(YCAPPSETTINGS_SESSION, ycAppsettings);
			}
			// Overrides whatever status insertUpdateAppSettings set: a failed history write leaves
			// the status unset there, yet it still ends as true here when the message isn't
			// FAILED_MSG.
			res.setStatus(!FAILED_MSG.equals(res.getMessage()));
		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
		} finally {
			// Runs on both success and caught failure, writing the Response as JSON with dates in
			// yyyy-MM-dd HH:mm:ss:SSS.
			out.print(gson.toJson(res));
			out.flush();
		}

	}

	/**
	 * Chooses insert or update from the org's current settings id, where 0 means no row yet. Each
	 * DAO call uses a fresh YCAppSettingsDAO. Each failure, whether thrown or a zero row count,
	 * ends with status false and FAILED_MSG, and nothing is rethrown.
	 */
	public void insertUpdateAppSettings(Org orgData, Boolean maskHeapDataStatus, String maskHeapPercentage,
										Boolean headlineStatus, String headlineStatusText, Boolean downloadDump, Boolean
																deleteReportStatus, String deleteAccess,Boolean parallelProcessing,Boolean onlyTroubleShoot, Boolean
																onlyPerformanceReport,Boolean macroMetrics, Response res,
										HttpServletRequest request) {
		try {
			User user = (User) request.getSession().getAttribute("user");
			int ycAppSettings = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());
			int update;
			// Insert path: a count of 1 also re-reads the new id to attach a history row; any
			// nonzero count goes on to render the table, even when the history insert does not
			// return 1.
			if (ycAppSettings == 0) {
				try {
					int insertStatus = new YCAppSettingsDAO().insert(orgData.getOrgId(), maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus,deleteAccess,parallelProcessing,onlyTroubleShoot,onlyPerformanceReport,macroMetrics);
					if(insertStatus != 0) {
						if(insertStatus == 1) {
							int appSettingsId = new YCAppSettingsDAO().getAppSettingsId(orgData.getOrgId());
							int appsettingsHistoryInsert = new YCAppSettingsHistoryDAO().insert(appSettingsId, user);
							if(appsettingsHistoryInsert == 1) {
								res.setStatus(true);
							}
						}
						StringBuilder builder = new StringBuilder();
						YCAppsettings ycAppsettings2 = new YCAppsettings(orgData.getOrgId(), maskHeapDataStatus,
								maskHeapPercentage, headlineStatus, headlineStatusText, downloadDump, deleteReportStatus,
								deleteAccess, parallelProcessing, onlyTroubleShoot, onlyPerformanceReport, macroMetrics);
						String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings2);
						res.setResults(table);
					} else {
						res.setStatus(false);
						res.setMessage(FAILED_MSG);
						return;
					}
				} catch (Exception e) {
					s_logger.error("Failed to insert the yc_app_settings record: " + ExceptionUtil.getDetails(e));
					res.setStatus(false);
					res.setMessage(FAILED_MSG);
				}
			} else {
				try {
					update = new YCAppSettingsDAO().updateByOrgId(maskHeapDataStatus, maskHeapPercentage,
							headlineStatus, headlineStatusText, downloadDump, deleteReportStatus,deleteAccess,parallelProcessing,onlyTroubleShoot, onlyPerformanceReport, macroMetrics, orgData.getOrgId());
					// A count of 0 means no row was updated for the org; a count of 1 writes a
					// history entry against the id read earlier. Other nonzero counts skip history
					// but still render the table.
					if(update == 0) {
						res.setStatus(false);
						res.setMessage(FAILED_MSG);
						return;
					}
					if(update == 1) {
						int appSettingsHistoryUpdate = new YCAppSettingsHistoryDAO().update(user, ycAppSettings);
						if(appSettingsHistoryUpdate == 1) {
							res.setStatus(true);
						}
					}
					// The results hold HTML built from the submitted values, not from a re-read of
					// the stored row.
					StringBuilder builder = new StringBuilder();
					YCAppsettings ycAppsettings2 = new YCAppsettings(orgData.getOrgId(), maskHeapDataStatus, maskHeapPercentage, headlineStatus, headlineStatusText,
							downloadDump, deleteReportStatus,deleteAccess,parallelProcessing,onlyTroubleShoot,onlyPerformanceReport,macroMetrics);
					String table = AppSettingsHTMLBuilder.appSettings(builder, request, ycAppsettings2);
					res.setResults(table);
				} catch (Exception e) {
					s_logger.error("Failed to update the yc_app_settings record: " + ExceptionUtil.getDetails(e));
					res.setStatus(false);
					res.setMessage(FAILED_MSG);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed at insertAppSettings() " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
		}
	}

}
