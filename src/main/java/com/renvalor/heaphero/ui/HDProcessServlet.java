/*
 * Turns the upload kept in the session into a report request. It takes the first stored path,
 * marks the metadata as a web request and passes it to the inherited doProcessHeapDump2_0, which
 * produces the response.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.App;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Analyses the heap dump uploaded in this session (its path in "filePaths") and answers with the
 * page to show: the report, or the error page.
 */
public class HDProcessServlet extends CrossOverServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// GET and POST are handled the same way, so the progress page may call either.
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@SuppressWarnings("unchecked")
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The session is created if it is missing; a new session has no paths and leads to the
		// error page below.
		HttpSession session = request.getSession(Boolean.TRUE);
		List<String> filePaths = (List<String>) session.getAttribute(HDUploadServlet.FILE_PATHS);
		// read once, as the thread flow does: its servlets read the session's "filePaths" too
		session.removeAttribute(HDUploadServlet.FILE_PATHS);
		if (filePaths == null || filePaths.isEmpty()) {
			UserErrorUtil.routeToErrorPage("No heap dump was uploaded", request, response, App.HEAP_HERO);
			return;
		}
		// Only the first path is analysed, even though the upload servlet can store several.
		HDMetaData metaData = new HDMetaData(filePaths.get(0), request);
		metaData.setWebRequest(Boolean.TRUE);
		doProcessHeapDump2_0(request, response, metaData);
	}
}
