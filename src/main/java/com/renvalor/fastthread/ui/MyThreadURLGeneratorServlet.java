/*
 * Answers a GET or POST with one plain-text share link for a thread dump report. A shared report's
 * p value is copied into the link unchanged, while a plain filePath is Base64-encoded by
 * generateURL. Either way the link starts with this application's address from ShareURLUtil and
 * ends with the channel attribute.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the link under which a thread dump report can be shared. The report's files come as
 * the one-line path p (already encoded, from a shared report) or filePath (plain).
 */
public class MyThreadURLGeneratorServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(MyThreadURLGeneratorServlet.class);

	public static final String PATH = "p";
	public static final String FILE_PATH = "filePath";
	public static final String REPORT_PAGE = "my-thread-report.jsp?";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Plain text with nosniff stops browsers from sniffing a different content type for a body
		// that echoes request input.
		response.setContentType("text/plain;charset=UTF-8");
		response.setHeader("X-Content-Type-Options", "nosniff");
		try {
			String url;
			if (StringUtil.isValid(request.getParameter(PATH))) {
				// p goes in as sent, not re-encoded, because it is already in the form that
				// generateURL produces.
				url = ShareURLUtil.urlPrefix(request) + "/" + REPORT_PAGE + PATH + "=" + request.getParameter(PATH);
			} else {
				url = ShareURLUtil.urlPrefix(request) + generateURL(request.getParameter(FILE_PATH));
			}
			// Both branches already hold "?p=", so the channel pair is joined with "&".
			url += "&" + Channel.buildChannelAttribute(request);
			response.getWriter().write(url);
		} catch (Exception e) {
			// On any failure the cause is logged and the client gets a fixed apology line instead;
			// no error status is set here.
			s_logger.error("Failed to build thread report link: " + ExceptionUtil.getDetails(e));
			response.getWriter().write("Sorry, unable to generate URL");
		}
	}

	/**
	 * "/my-thread-report.jsp?p=" and the Base64 of the one-line file path, the form
	 * FastThreadS3ProcessServlet decodes.
	 */
	public static String generateURL(String oneLineFilePath) {
		// Example: "a.txt;;b.txt" becomes "/my-thread-report.jsp?p=" followed by the Base64 of
		// that whole string, so several files travel in one parameter.
		return "/" + REPORT_PAGE + PATH + "=" + CodecUtil.base64Encode(oneLineFilePath);
	}
}
