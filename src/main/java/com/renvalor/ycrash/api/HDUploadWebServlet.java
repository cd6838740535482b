/*
 * Accepts a heap dump upload over GET or POST, copies it into a mock request, runs that request
 * through YCReceiverServletHeap in the same process, and turns the JSON reply into a browser
 * redirect. A reply with a webReport field sends the browser to that report. Any other reply sends
 * the browser to the error page with a Base64-encoded message. Helpers copy parameters, connection
 * details, multipart parts and the org from the real request into the mock one.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Multipart support is needed so that request.getParts() in buildRequest can read the uploaded
 * file.
 */
@MultipartConfig
public class HDUploadWebServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(HDUploadWebServlet.class);
	public static final String ERROR_MSG = "Sorry! Failed to analyze your heap dump.";
	public static final String ERROR_PAGE = "/error.jsp";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		List<Part> fileParts = new ArrayList<Part>();
		try {
			// upload HD
			MockHttpServletRequest mockRequest = buildRequest(request);
			MockHttpServletResponse mockResponse = new MockHttpServletResponse();
			// The heap receiver writes its JSON answer into mockResponse instead of the client, so
			// this method can decide what the browser sees.
			new YCReceiverServletHeap().doPost(mockRequest, mockResponse);
			String heapResponseStr = mockResponse.getContentAsString();
			String details = null;
			if (StringUtil.isValid(heapResponseStr)) {
				JSONObject heapResponse = new JSONObject(heapResponseStr);
				if (heapResponse.has("webReport")) {
					response.sendRedirect(heapResponse.getString("webReport"));
					return;
				} else if (heapResponse.has("fault")) {
					// If fault is a plain string, getJSONObject throws and details stays null, so
					// the generic ERROR_MSG is used.
					try {
						JSONObject fault = heapResponse.getJSONObject("fault");
						// Prefers the fault's details and falls back to its reason.
						details = fault.has("details") ? fault.getString("details") : fault.getString("reason");
					} catch (Exception e) {
						// type of fault object is string
					}
				}
			}
			details = StringUtil.isValid(details) ? details : ERROR_MSG;
			// On a receiver instance, the error page lives on the dashboard host, so the path is
			// made absolute.
			String urlPrefix = CloudUtil.isReceiverInstance() ? CloudUtil.getDashboardHostURL() + ERROR_PAGE : ERROR_PAGE;
			StringBuilder errorUrlBuilder = new StringBuilder();
			// The message is Base64-encoded so that free text can travel in the error query
			// parameter.
			errorUrlBuilder.append(urlPrefix).append("?").append("error").append("=")
					.append(CodecUtil.base64Encode(details));
			response.sendRedirect(errorUrlBuilder.toString());

		} catch (Exception e) {
			// After a failure, the exception is only logged and no redirect or error status is
			// sent.
			s_logger.error("Failed to analyze heap dump using web upload - " + ExceptionUtil.getDetails(e));
		}
	}

	private static MockHttpServletRequest buildRequest(HttpServletRequest request)
			throws IOException, ServletException {
		MockHttpServletRequest mockRequest = new MockHttpServletRequest();
		copyRequest(mockRequest, request);
		// Every part is stored under the same attribute name, "part".
		for (Part part : request.getParts()) {
			mockRequest.setAttribute("part", part);
			s_logger.info("Part Name - " + part.getName() + " is set into request attribute");
		}
		// Carries the caller's org into the mock request so the heap receiver acts for the same
		// org.
		CloudUtil.setOrgInChildRequest(request, mockRequest);
		return mockRequest;
	}

	private static MockHttpServletRequest buildRequest(HttpServletRequest request, String filePath) {
		MockHttpServletRequest mockRequest = new MockHttpServletRequest();
		Enumeration<String> parameters = request.getParameterNames();

		while (parameters.hasMoreElements()) {
			String key = parameters.nextElement();
			String value = request.getParameter(key);
			mockRequest.setParameter(key, value);
		}
		// Points the receiver at a file path rather than an uploaded part.
		mockRequest.setParameter("location", filePath);
		CloudUtil.setOrgInChildRequest(request, mockRequest);
		return mockRequest;

	}

	public static String extractFileName(final Part part) {
		String contentDisp = part.getHeader("content-disposition");
		String[] items = contentDisp.split(";");
		for (String s : items) {
			s_logger.info("content-disposition: " + s);
			if (s.trim().startsWith("filename")) {
				// For ` filename="a.hprof"`, indexOf("=")+2 skips `="` and length-1 drops the
				// closing quote, giving a.hprof.
				return s.substring(s.indexOf("=") + 2, s.length() - 1);
			}
		}
		// Returned when no item starts with filename, for example a plain form field.
		return "";
	}

	/**
	 * Copies only the first value of each parameter, since getParameter is used.
	 */
	public static void copyRequest(MockHttpServletRequest mockRequest, HttpServletRequest request) {
		Enumeration<String> parameters = request.getParameterNames();
		
		while (parameters.hasMoreElements()) {
			String key = parameters.nextElement();
			String value = request.getParameter(key);
			mockRequest.setParameter(key, value);
		}
		// Copies the server and client details so the mock request reports the same host and path
		// as the real one.
		mockRequest.setServerPort(request.getServerPort());
		mockRequest.setScheme(request.getScheme());
		mockRequest.setServerName(request.getServerName());
		mockRequest.setServletPath(request.getServletPath());
		mockRequest.setContextPath(request.getContextPath());
		mockRequest.setRemoteHost(request.getRemoteHost());
		mockRequest.setRemoteAddr(request.getRemoteAddr());
	}
}
