/*
 * Handles per-organisation log error settings over HTTP. GET and POST both reach doProcess, which
 * resolves the caller's Org and reads the request parameters. It then dispatches on the type
 * parameter to insert global or per-app rows, delete a row or update one through
 * YcLogErrorSettingsDAO, with each action recording its outcome on a shared Response. Afterwards
 * the org's rows are reloaded into CacheYcLogErrorSettings, and the finally block writes the
 * Response as JSON on every exit from the try.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.framework.cache.CacheYcLogErrorSettings;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YcLogErrorSettingsDAO;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCLoudLogErrorSettingsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCLoudLogErrorSettingsServlet.class);
	public static final String TIME_WINDOW = "timeWindow";
	public static final String COUNT = "count";
	/**
	 * Reply message for a missing org, an escaped exception or a failed insert.
	 */
	public static final String FAILED_MSG = "Sorry! Failed to insert discard settings data";

	/**
	 * Exceptions are only logged because doProcess writes its own JSON reply; one thrown before
	 * its try, such as from getWriter, leaves the body empty.
	 */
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

		try {
			// Without an org there is no id to scope the DAO calls or the cache key; the return
			// below still passes through finally, which writes the failure JSON.
			Org orgData = CloudUtil.getOrg(request);

			if (orgData == null) {
				res.setStatus(false);
				res.setMessage(FAILED_MSG);
				return;
			}

			String appName = request.getParameter("appname");
			String matchPatterns = request.getParameter("matchPatterns");
			String matchCriterias = request.getParameter("matchCriteria");
			String type = request.getParameter("type");
			String timeWindow = request.getParameter(TIME_WINDOW);
			String count = request.getParameter(COUNT);
			
			String apikey = YCReceiverServlet.getAPIKey(request);
			String orgName = orgData.getOrgName();

			// A missing type makes this switch throw NullPointerException, which the outer catch
			// reports as failure and which skips the cache refresh; an unknown type changes
			// nothing but still refreshes the cache and reports success.
			switch (type) {
			case "insertGlobal":
				insertGlobal(orgData, matchPatterns,apikey,matchCriterias, res,timeWindow,count,orgName);
				break;
			case "insertApp":

				insertApp(orgData, appName,apikey, matchPatterns, matchCriterias, res,timeWindow,count,orgName);
				break;

			case "delete":
				delete(orgData, appName, matchPatterns,res);
				break;

			case "update":
				String updatedMatchPattern = request.getParameter("updateMatchPattern");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// count, so the request ends in the outer catch before any update runs.
				int timeCount = Integer.parseInt(request.getParameter("count"));
				updateLogErrorSettings(orgData, appName, matchPatterns, res, updatedMatchPattern, matchCriterias,timeWindow,timeCount);
				break;

			default:
				break;
			}

			int orgId = orgData.getOrgId();
			// Reloads the org's full row set even after a failed action, so the cache holds
			// whatever rows were committed, including those from a partial insert.
			CacheYcLogErrorSettings.getInstance().put(orgId, YcLogErrorSettingsDAO.selectAll(orgId));

			// A failure the action reported stays; a delete leaves the status unset, as its DAO
			// cannot tell whether a row went.
			res.setStatus(!Boolean.FALSE.equals(res.getStatus()));

		} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);
			return;
		} finally {
			out.print(gson.toJson(res));
			out.flush();
		}
	}

	/**
	 * Only exactly one changed row sets success; otherwise the status stays unset for doProcess to
	 * resolve. The window gets a min suffix, so 15 is stored as 15min.
	 */
	private void updateLogErrorSettings(Org orgData, String appName, String matchPatterns, Response res, String updatedMatchPattern,
			String matchCriteria,String timeWindow, int count) {
		try {
			// A valid app name targets that app's row matched by the old pattern in matchPatterns;
			// otherwise the org-wide global row is updated.
			if (StringUtil.isValid(appName)) {
				int updateByOrgId = YcLogErrorSettingsDAO.updateByOrgIdAppSettings(appName, updatedMatchPattern.trim(),
						matchCriteria, orgData.getOrgId(), matchPatterns,timeWindow+"min",count);
				if (updateByOrgId == 1)
					res.setStatus(true);

			} else {
				int updateByOrgId = YcLogErrorSettingsDAO.updateByOrgIdGlobal(updatedMatchPattern.trim(), matchCriteria,
						orgData.getOrgId(), matchPatterns,timeWindow+"min",count);
				if (updateByOrgId == 1)
					res.setStatus(true);
			}
		} catch (Exception e) {
			s_logger.error("Failed to update the log error settings data " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Failed to delete the discard Settings");
		}
	}

	private void delete(Org orgData, String appName, String matchPatterns,Response res) {
		try {
			if (StringUtil.isValid(appName)) {
				boolean deleteByOrgId = YcLogErrorSettingsDAO.deleteByOrgIdApp(orgData.getOrgId(), appName,
						matchPatterns);
				if (deleteByOrgId)
					res.setStatus(true);

			} else {
				boolean deleteByOrgId = YcLogErrorSettingsDAO.deleteByOrgIdGlobal(orgData.getOrgId(), matchPatterns);
				if (deleteByOrgId)
					res.setStatus(true);

			}
		} catch (Exception e) {
			s_logger.error("Failed to delete the log error settings data " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Failed to delete the log error Settings");
		}
	}

	/**
	 * Inserts one global row per pattern, pairing piece i of each list: patterns
	 * "AsplitProblemsB", windows "5splitProblems10" and counts "3splitProblems1" give (A, 5min, 3)
	 * and (B, 10min, 1). Each row is committed on its own, so a zero return stops the loop with
	 * earlier rows kept.
	 */
	private void insertGlobal(Org orgData, String matchPatterns,String apikey, String matchCriterias, Response res,String timeWindow, String counts,String orgName) {
		try {

			// the parallel parameter lists are joined with the "splitProblems" delimiter
			String[] matchPattern = matchPatterns.split("splitProblems");
			String[] matchCriteria = matchCriterias.split("splitProblems");
			// split drops trailing empty pieces, so a list ending in the delimiter is shorter than
			// the patterns and the indexing below throws ArrayIndexOutOfBoundsException, which the
			// catch reports as failure.
			String[] timeWindows = timeWindow.split("splitProblems");
			String[] errorTime = counts.split("splitProblems");
			int count = 0;
			for (String match : matchPattern) {
				
				// A piece that StringUtil.isValid rejects becomes a 0 window or 0 count; a
				// non-numeric count throws NumberFormatException into the catch.
				String timeFrequency = StringUtil.isValid(timeWindows[count])? timeWindows[count]:"0";
				int errorCount = StringUtil.isValid(errorTime[count])? Integer.parseInt(errorTime[count]):0;	
				int insert = YcLogErrorSettingsDAO.insert(orgData.getOrgId(),orgName,null,apikey,match.trim(), matchCriteria[count],
						timeFrequency+"min",errorCount);
				if (insert == 0) {
					res.setStatus(false);
					res.setMessage(FAILED_MSG);
					return;
				}
				count++;

			}
			res.setStatus(true);
			return;
		} catch (Exception e) {
			s_logger.error("Failed to insert into discard settings data: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);

		}
	}

	/**
	 * Same walk as insertGlobal, but every row carries appName instead of null.
	 */
	private void insertApp(Org orgData, String appName, String apikey,String matchPatterns, String matchCriterias, Response res,String timeWindow, String counts,String orgName) {
		try {

			String[] matchPattern = matchPatterns.split("splitProblems");
			String[] matchCriteria = matchCriterias.split("splitProblems");
			String[] timeWindows = timeWindow.split("splitProblems");
			String[] errorTime = counts.split("splitProblems");
			int count = 0;
			for (String match : matchPattern) {
				String timeFrequency = StringUtil.isValid(timeWindows[count])? timeWindows[count]:"0";
				int errorCount = StringUtil.isValid(errorTime[count])? Integer.parseInt(errorTime[count]):0;		
				int insert = YcLogErrorSettingsDAO.insert(orgData.getOrgId(),orgName,appName,apikey, match.trim(), matchCriteria[count],
						timeFrequency+"min",errorCount);
				if (insert == 0) {
					res.setStatus(false);
					res.setMessage(FAILED_MSG);
					return;
				}
				count++;

			}
			res.setStatus(true);
			return;
		} catch (Exception e) {
			s_logger.error("Failed to insert into discard settings data: " + ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage(FAILED_MSG);

		}
	}

}
