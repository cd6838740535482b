/*
 * doGet and doPost both record the "key" parameter through setFilePath and then forward to
 * /ft-progress.jsp, even when no key was given. setFilePath is static, so other code can add a
 * path to the same session list.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives the storage path of a thread dump uploaded straight from the browser to the storage
 * (S3 redirect parameter "key", or GCS through setFilePath) and adds it to the session's file
 * list, which the progress page then sends to FastThreadS3ProcessServlet.
 */
public class FTS3FilePathReceiverServlet extends HttpServlet {

	public static final String KEY = "key";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		setFilePath(request.getParameter(KEY), request);
		getServletContext().getRequestDispatcher("/ft-progress.jsp").forward(request, response);
	}

	@SuppressWarnings("unchecked")
	public static void setFilePath(String filePath, HttpServletRequest request) {
		// A path that fails StringUtil.isValid is ignored and leaves the session unchanged.
		if (!StringUtil.isValid(filePath)) {
			return;
		}
		// getSession(true) creates a session when needed. The list is stored once and then
		// appended to in place, so repeated calls collect paths in arrival order, duplicates
		// included.
		List<String> filePaths = (List<String>) request.getSession(true).getAttribute(FastThreadUploadServlet.FILE_PATHS);
		if (filePaths == null) {
			filePaths = new ArrayList<>();
			request.getSession().setAttribute(FastThreadUploadServlet.FILE_PATHS, filePaths);
		}
		filePaths.add(filePath);
	}
}
