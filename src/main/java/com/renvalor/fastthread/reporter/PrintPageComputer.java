/*
 * Builds the relative URL of the printer-friendly thread report for the current request. A
 * comparison result in the session selects the multi-dump page; otherwise dump 1 of the
 * single-dump page is used. Report requests append the report parameters, and other requests
 * append the encoded ts value. On failure it logs, tries the error page and returns an empty
 * string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintPageComputer {
	private static final Logger s_logger = LogManager.getLogger(PrintPageComputer.class);

	public static String printPageURL(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession session = request.getSession();

			// Only whether this attribute is present matters; its value is never read.
			Object obj = session.getAttribute("ComparativeAnalysisResult");
			String securityParam = "";
			// Secure requests pass their key parameter on, URL-encoded, so the print page receives
			// it too.
			if (AppOffering.isSecure(request)) {
				securityParam = "&" + AppOffering.S_PARAM_KEY + "=" + encodeParam(request.getParameter(AppOffering.S_PARAM_KEY));
			}

			if (obj != null) {
				if (AppOffering.isYCrashReport(request)) {
					return "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam + "&" + ReportURL.getReportParameters(request);
				} else {
					return "./ft-thread-report-multi.jsp?isPrinterFriendly=true" + securityParam + "&ts=" + encodeParam(request.getParameter("ts"));
				}
			} else {
				if (AppOffering.isYCrashReport(request)) {
					return "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam + "&" + ReportURL.getReportParameters(request);
				} else {
					return "./ft-thread-report.jsp?dumpId=1&isPrinterFriendly=true" + securityParam + "&ts=" + encodeParam(request.getParameter("ts"));
				}
			}
		} catch (Exception e) {
			// Reached for any exception thrown while building the URL.
			s_logger.error("Failed to compute printPageURL: " + ExceptionUtil.getDetails(e));
			try {
				UserErrorUtil.routeToErrorPage("Sorry, your session has expired. If you would like to view the report, please upload your file once again!", request, response, App.FAST_THREAD);
			} catch (Exception e2) {
				s_logger.error("Failed to route to Error Page: " + ExceptionUtil.getDetails(e2));
			}
		}

		// Reached only after the catch block, so callers get an empty string instead of a URL.
		return "";
	}

	/**
	 * Encodes as UTF-8 form data, so "a b&c" becomes "a+b%26c"; a null value comes back as null.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		if (value == null) {
			return null;
		}
		return URLEncoder.encode(value, "UTF-8");
	}
}
