/*
 * Receives the multipart upload and stores each file part on disk. It collects the written paths
 * in the session under FILE_PATHS and forwards to the progress page, which triggers the next step;
 * HDProcessServlet reads and removes the list. clearSession runs first, so the attributes of an
 * earlier upload cannot mix with this one.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.App;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives a heap dump from the upload form: stores it, keeps its path in the session
 * ("filePaths") and shows the progress page, which then asks HDProcessServlet for the report.
 */
@MultipartConfig
public class HDUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger s_logger = LogManager.getLogger(HDUploadServlet.class);

	/**
	 * The session attribute names are shared with the servlets that read them, so renaming one
	 * breaks that handover.
	 */
	public static final String FILE_PATHS = "filePaths";
	public static final String HD_JSON_RESPONSE = "hdJsonResponse";
	public static final String HD_META_DATA = "hdMetaData";
	public static final String PROGRESS_PAGE = "/heap-s3-progress.jsp";

	/**
	 * Forgets the heap dump report and upload of the session.
	 */
	public static void clearSession(HttpSession session) {
		session.removeAttribute(FILE_PATHS);
		session.removeAttribute(HD_JSON_RESPONSE);
		session.removeAttribute(HD_META_DATA);
	}

	private static String fileName(Part part) {
		String submitted = part.getSubmittedFileName();
		// The greedy pattern removes everything up to the last slash or backslash, so
		// "C:\dumps\app.hprof" and "/tmp/app.hprof" both become "app.hprof"; without a submitted
		// name the result is null.
		return submitted == null ? null : submitted.replaceAll(".*[/\\\\]", "");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(Boolean.TRUE);
		// Clearing before reading the parts means a failed upload also leaves no earlier report or
		// paths in the session.
		clearSession(session);
		List<String> filePaths = new ArrayList<>();
		String fileName = null;
		try {
			for (Part part : request.getParts()) {
				fileName = fileName(part);
				// Parts without a usable file name, such as plain form fields, are skipped and
				// written nowhere.
				if (StringUtil.isValid(fileName)) {
					UsageStatsLogger.logFileUploadStart("heap dump", fileName);
					String filePath = FileUtil.generateArchivedFilePath(fileName);
					part.write(filePath);
					s_logger.info("Heap dump written to: " + filePath);
					filePaths.add(filePath);
				}
			}
		} catch (Exception e) {
			// fileName holds the last part looked at, so this logs the part that failed; it is
			// still null if the failure came before any part was read.
			UsageStatsLogger.logFileUploadFail(fileName);
			UserErrorUtil.routeToErrorPage(e.getMessage(), getServletContext(), request, response, App.HEAP_HERO);
			return;
		}
		// Reached when the request had no file parts with a usable name.
		if (filePaths.isEmpty()) {
			UserErrorUtil.routeToErrorPage("No heap dump was uploaded", getServletContext(), request, response, App.HEAP_HERO);
			return;
		}
		session.setAttribute(FILE_PATHS, filePaths);
		getServletContext().getRequestDispatcher(PROGRESS_PAGE).forward(request, response);
	}
}
