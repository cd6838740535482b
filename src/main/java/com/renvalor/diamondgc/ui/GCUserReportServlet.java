/*
 * Handles GET and POST alike: it normalizes the report_type parameter into an upper-case request
 * attribute when the value matches WEB or API in any letter case, then forwards the request to the
 * report JSP.
 */
package com.renvalor.diamondgc.ui;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for generating GC report
 */

public class GCUserReportServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(GCUserReportServlet.class);

	// REPORT TYPE: WEB or API
	public static final String REPORT_TYPE_PARAM = "report_type";
	/**
	 * Each constant is both the accepted parameter value and the exact attribute value stored, so
	 * input like "api" is saved as "API".
	 */
	private static final String REPORT_TYPE_WEB = "WEB";
	private static final String REPORT_TYPE_API = "API";

	// default
	public GCUserReportServlet() {
		
	}
	
	public void doGet(HttpServletRequest p_request,
			HttpServletResponse p_response) throws IOException, ServletException {

		doProcess(p_request, p_response);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, ServletException {
		doProcess(req, resp);
	}

	public void doProcess(HttpServletRequest p_request,
			HttpServletResponse p_response) throws IOException, ServletException {
		// get the report type
		String reportType = p_request.getParameter(REPORT_TYPE_PARAM);
		// Calling equalsIgnoreCase on the constant tolerates a missing parameter, because a null
		// reportType simply fails to match; unknown values such as "pdf" also set no attribute but
		// still forward.
		if(REPORT_TYPE_WEB.equalsIgnoreCase(reportType)) {
			p_request.setAttribute(REPORT_TYPE_PARAM, REPORT_TYPE_WEB);
		} else if(REPORT_TYPE_API.equalsIgnoreCase(reportType)) {
			p_request.setAttribute(REPORT_TYPE_PARAM, REPORT_TYPE_API);			
		}
		
		// Forward this to the GC report page
		getServletConfig().getServletContext().
           getRequestDispatcher("/diamondgc-report.jsp").forward(p_request, p_response);
	}
}
