/*
 * Handles per-organisation discard settings in the same way as the log error settings servlet, but
 * without a time window or count. GET and POST reach doProcess, which resolves the Org and
 * dispatches on the type parameter to insert, delete or update rows through YCDiscardSettingsDAO.
 * It then reloads the org's rows into CacheYcDiscardSettings. The status is set to false before
 * dispatch, so every action must set true itself to report success, and the finally block writes
 * the Response as JSON.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.framework.cache.CacheYcDiscardSettings;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCDiscardSettingsDAO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCCloudDiscardSettingsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCCloudDiscardSettingsServlet.class);

	/**
	 * Request parameter names and type values; ELIMINATTER joins the parallel pattern and criteria
	 * lists sent for inserts.
	 */
	public static final String MATCH_PATTERNS = "matchPatterns";
	public static final String MATCH_CRITERIA = "matchCriteria";
	public static final String TYPE = "type";
	public static final String APP_NAME = "appname";
	public static final String GLOBAL_INSERT = "insertGlobal";
	public static final String ELIMINATTER = "splitProblems";
	public static final String APP_INSERT = "insertApp";
	public static final String DELETE = "delete";
	public static final String UPDATE_APP = "updateApp";
	public static final String UPDATE = "update";
	public static final String UPDATE_MATCH_PATTERN = "updateMatchPattern";
	public static final String UPDATE_MATCH_CRITERIA = "updatedMatchCriteria";
	public static final String FAILED_MSG = "Sorry! Failed at discard settings data";
	

	/**
	 * Only logs, since doProcess writes its own reply in finally; doPost behaves the same.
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
			Org orgData = CloudUtil.getOrg(request);

			// The early return still runs finally, so the caller gets the failure JSON.
			if (orgData == null) {
				res.setStatus(false);
				res.setMessage(FAILED_MSG);
				return;
			}

			String appName = request.getParameter(APP_NAME);
			String matchPatterns = request.getParameter(MATCH_PATTERNS);
			String matchCriterias = request.getParameter(MATCH_CRITERIA);
			String type = request.getParameter(TYPE);
			
			
				// Starting from false means a delete or update that changes nothing reports
				// failure, while an unknown type reaches default and reports success.
				res.setStatus(false);
				// A missing type throws NullPointerException here; the outer catch reports failure
				// and the cache refresh below is skipped.
				switch (type) {
				case GLOBAL_INSERT:
					insertGlobal(orgData, matchPatterns,matchCriterias,res);
					break;
				case APP_INSERT:
					insertApp(orgData,appName, matchPatterns,matchCriterias,res);
					break;
				
				case DELETE:
					delete(orgData, appName, matchPatterns, res);
					break;
					
				case UPDATE:
					String updatedMatchPattern = request.getParameter(UPDATE_MATCH_PATTERN);
					updateDiscardSettings(orgData,appName,matchPatterns,res,updatedMatchPattern,matchCriterias);
					break;
				default:
					res.setStatus(true);
					break;
					
				}
				int orgId = orgData.getOrgId();
				// Refreshes the org's cached rows after any dispatched action, partial inserts
				// included, so the cache matches what was committed.
				CacheYcDiscardSettings.getInstance().put(orgId, YCDiscardSettingsDAO.selectAll(orgId));
				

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
	 * Only exactly one updated row sets success. The app branch matches that app's row by the old
	 * pattern and the global branch matches the org-wide row. A missing updateMatchPattern throws
	 * NullPointerException on trim, which this catch reports as failure.
	 */
	private void updateDiscardSettings(Org orgData, String appName, String matchPatterns, Response res,
			String updatedMatchPattern, String matchCriteria) {
		try {
			if (StringUtil.isValid(appName)) {
				int updateByOrgId = YCDiscardSettingsDAO.updateByOrgId(appName,updatedMatchPattern.trim(), matchCriteria,orgData.getOrgId(),matchPatterns);
				if(updateByOrgId == 1)
					res.setStatus(true);
				
			} else {
				int updateByOrgId = YCDiscardSettingsDAO.updateByOrgIdGlobal(updatedMatchPattern.trim(), matchCriteria,orgData.getOrgId(),matchPatterns);
				if(updateByOrgId == 1)
					res.setStatus(true);
			}			
		} catch (Exception e) {
			s_logger.error("Failed to update the discard settings data "+ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Failed to delete the discard Settings");
		}
	}
	

	/**
	 * A false DAO result writes nothing here and leaves the false status that doProcess set before
	 * dispatch.
	 */
	private void delete(Org orgData, String appName, String matchPatterns, Response res) {
		try {
			if (StringUtil.isValid(appName)) {
				boolean deleteByOrgId = YCDiscardSettingsDAO.deleteByOrgIdApp(orgData.getOrgId(), appName, matchPatterns);
				if(deleteByOrgId)
					res.setStatus(true);
				
			} else {
				boolean deleteByOrgId = YCDiscardSettingsDAO.deleteByOrgIdGlobal(orgData.getOrgId(), matchPatterns);
				if(deleteByOrgId)
					res.setStatus(true);
			}			
		} catch (Exception e) {
			s_logger.error("Failed to delete the discard settings data "+ExceptionUtil.getDetails(e));
			res.setStatus(false);
			res.setMessage("Failed to delete the discard Settings");
		}
	}

	/**
	 * Pairs each pattern with the criteria piece at the same index: "AsplitProblemsB" with
	 * "c1splitProblemsc2" gives (A, c1) and (B, c2). Rows are inserted one at a time, so a zero
	 * return stops the loop with earlier rows kept, and fewer criteria than patterns throws
	 * ArrayIndexOutOfBoundsException into the catch.
	 */
	private void insertGlobal(Org orgData, String matchPatterns,String matchCriterias,Response res) {
		try {
						
			 // split takes a regex, but the delimiter has no special characters, so it matches the
			 // literal text; trailing empty pieces are dropped.
			 String[] matchPattern = matchPatterns.split(ELIMINATTER);	
			 String[] matchCriteria = matchCriterias.split(ELIMINATTER);
			 
			int  count = 0;
			
			for(String globalMatchPattern  : matchPattern) {				
				 	// The null app name is what separates these rows from the ones insertApp
				 	// stores.
				 	int insert = YCDiscardSettingsDAO.insert(orgData.getOrgId(), null, globalMatchPattern.trim(),matchCriteria[count]);
				 	if(insert == 0) {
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
	 * Same walk as insertGlobal, storing appName on every row.
	 */
	private void insertApp(Org orgData,String appName, String matchPatterns,String matchCriterias,Response res) {
		try {
						
			 String[] matchPattern = matchPatterns.split(ELIMINATTER);	
			 String[] matchCriteria = matchCriterias.split(ELIMINATTER);
			 
			int  count = 0;
			
			for(String appMatchPattern  : matchPattern) {				
				 	int insert = YCDiscardSettingsDAO.insert(orgData.getOrgId(), appName, appMatchPattern.trim(),matchCriteria[count]);
				 	
				 	if(insert == 0) {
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
