/*
 * Servlet filter that compares the incident count against the monthly incident limit (IC) and
 * refuses the request once the count is above it. findICAndAC fills the incident and agent (AC)
 * limits, from the org's analysis-limit record on dashboard instances or from the license feature
 * string, and leaves -1 where it finds no limit; LCFilter also calls it at startup. A limit of -1
 * turns the check off, and any exception while checking lets the request through.
 */
package com.renvalor.framework.servlet;

import com.renvalor.dao.YCAnalysisLimitDAO;
import com.renvalor.dao.YCAnalysisLimitDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCAnalysisLimit;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Blocks the request with an error when the incident count (IC) exceeds the licensed limit.
 */
public class LLCFilter implements Filter {

	/**
	 * As in LCFilter, a logger lookup that throws still records the upload-dir check and leaves
	 * the logger null.
	 */
	private static final Logger logger = initLogger();

	public static Logger initLogger() {
		try {
			return LogManager.getLogger(LLCFilter.class);
		} catch (Throwable e) {
			System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(e));
			LCFilter.validateUploadDirSet(); //logger init failed, still record whether uploadDir is set in isUploadDirSet
			return null;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Keys expected in the license feature string, as in "IC=100".
	 */
	public final static String INCIDENT_COUNT = "IC";
	public final static String AGENT_COUNT = "AC";

	public static final String IC_ERROR_MSG = "Sorry! Your analysis count has been exceeded the license limit for this month. Please purchase additional license.";
	public static final String AC_ERROR_MSG = "Sorry! Your yc-360 script analysis count has exceeded the license limit. Please purchase an additional license.";

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		try {
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			HttpServletRequest httpRequest = (HttpServletRequest) request;

			StoreMan storeMan = StoreMan.getInstance(httpRequest);

			// -1 means no limit; the check below runs only if findICAndAC sets a value of zero or
			// more.
			AtomicInteger AC = new AtomicInteger(-1);
			AtomicInteger IC = new AtomicInteger(-1);

			findICAndAC(httpRequest, IC, AC);

			// Outside the report offering the count comes from the team's tracker for the current
			// month; Calendar.MONTH counts from zero, hence the +1 (March gives 3).
			if (!AppOffering.isYCrashReport(httpRequest)) {
				Calendar calendar = Calendar.getInstance();
				IncidentTracker incidentTracker = IncidentTracker.getTeamsIC(httpRequest,new YearMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
				// Blocking starts only when the count is strictly above the limit: with IC=100, a
				// count of 101 is refused. Requests with an apiKey parameter get an API error body
				// instead of the error page.
				if (IC.get() >= 0 && incidentTracker.getIC() > IC.get()) {
					if(StringUtil.isValid(httpRequest.getParameter("apiKey"))) {
						String content = (String) BaseAPIResponseBuilder.buildErrorResponse(IC_ERROR_MSG,
								APIServlet.acceptType(httpRequest), null);
						HttpResponseUtil.writeResponse(httpResponse, content, APIServlet.acceptType(httpRequest));
						return;
					}
					UserErrorUtil.routeToErrorPage(IC_ERROR_MSG, httpRequest.getServletContext(), httpRequest,
							httpResponse,App.getApp(httpRequest));
					return;
				}
			} else {
				// In the report offering the count is read from the notes stored under the
				// request's RCA storage directory.
				String storagePath = storeMan.computeStorageDir(httpRequest, Workflow.RCA).toString();
				Notes notes = storeMan.readNotes(storagePath);

				if (IC.get() >= 0 && notes.getIC() > IC.get()) {
					UserErrorUtil.routeToErrorPage(IC_ERROR_MSG, httpRequest.getServletContext(), httpRequest,
					httpResponse,App.getApp(httpRequest));
					return;
				}
			}

		} catch (Exception e) {
			// Failures while reading limits or counts are logged, and the request continues, so a
			// check that cannot run never blocks.
			logger.error("Failed to validate the Incident Count: " + ExceptionUtil.getDetails(e));
		}
		filterChain.doFilter(request, response);
	}

	/**
	 * Callers pass holders set to -1 and read the limits back from them. Dashboard instances take
	 * both monthly limits from the org's analysis-limit record, and nothing changes when no org is
	 * found. Otherwise the license feature is split on ", " and each KEY=value pair sets the
	 * matching holder, skipping ENTERPRISE. A feature with only one field is ignored.
	 */
	public static void findICAndAC(HttpServletRequest request, AtomicInteger IC, AtomicInteger AC) {
		try {
			if (CloudUtil.isDashboardInstance()) {
				Org org1 = CloudUtil.getOrg(request);
				if (org1 != null) {
					YCAnalysisLimitDAO ycAnalysisLimitDAO = YCAnalysisLimitDAOFactory.getYCAnalysisLimitDAO();
					YCAnalysisLimit analysisLimit = ycAnalysisLimitDAO.selectByYCAnalysisLimitId(org1.getYcAnalysisLimitId());
					IC.set(analysisLimit.getIcMonthlyLimit());
					AC.set(analysisLimit.getAcMonthlyLimit());
				}

			} else {
				LicenseManager manager = LicenseManager.getInstance();
				// For "ENTERPRISE, IC=100, AC=5" this sets IC to 100 and AC to 5, and unknown keys
				// are ignored. A value that is not numeric throws; that is logged, and the fields
				// after it are not read.
				String[] fields = manager.getFeature(AppOfferingEnum.FEATURE_1).split(", ");
				if (fields.length > 1) {
					for (String field : fields) {
						if (field.equals("ENTERPRISE")) {
							continue;
						}
						String[] property = field.split("=");
						switch (property[0]) {
							case INCIDENT_COUNT:
								int ic = StringUtil.isValid(property[1]) ? Integer.parseInt(property[1].trim()) : -1;
								IC.set(ic);
								break;
							case AGENT_COUNT:
								int ac = StringUtil.isValid(property[1]) ? Integer.parseInt(property[1].trim()) : -1;
								AC.set(ac);
								break;
							default:
								break;
						}
					}
				}

			}
		} catch (Exception e) {
			logger.error("Failed to intialize the IC: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void destroy() {
	}
}
