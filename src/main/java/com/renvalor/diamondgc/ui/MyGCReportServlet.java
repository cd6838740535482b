/*
 * Parses the initial timestamp and the new-report flag, then gets the log lines either from the
 * session or by reading the file named by the decoded path. It passes the lines, path, original
 * name, flag, time filter and other parameters to the inherited analysis method. Session lines are
 * used by only one request, because the request that reads them removes them. An
 * IllegalArgumentException carries a message meant for the user, which goes onto the error page;
 * any other exception is logged and replaced by a generic message.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.api.InitialTimeStampInputParser;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyses a GC log and writes the report page's URL: the log just uploaded (its lines in the
 * session, put there by DiamondGCUploadServlet) or, for a shared report, the archived log whose
 * path comes base64-encoded in "p" (storage key or local file). The time filter and initial
 * timestamp parameters apply to both.
 */
public class MyGCReportServlet extends CrossOverServlet {
	private static final Logger s_logger = LogManager.getLogger(MyGCReportServlet.class);

	public static final String PATH = "p";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * True when the session holds the lines of a log uploaded through the web form.
	 */
	public static boolean isRawUpload(HttpServletRequest request) {
		// getSession(false) returns null instead of creating a session, so this check never starts
		// one for a visitor who has none.
		HttpSession session = request.getSession(Boolean.FALSE);
		return session != null && session.getAttribute(DiamondGCUploadServlet.GC_LINES) != null;
	}

	@SuppressWarnings("unchecked")
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			OtherParameters oParams = new OtherParameters();
			oParams.setInitialTimeStamp(InitialTimeStampInputParser.parse(request));
			// Computed while the uploaded lines are still in the session, because isNewReport asks
			// isRawUpload, which looks at that same attribute; once it is removed below, the
			// request no longer counts as an upload.
			boolean isNewReport = FastThreadS3ProcessServlet.isNewReport(request);
			if (isRawUpload(request)) {
				HttpSession session = request.getSession();
				List<String> lines = (List<String>) session.getAttribute(DiamondGCUploadServlet.GC_LINES);
				// Removing the lines means a later request, such as a page reload without "p", no
				// longer repeats this upload's analysis; it goes down the path below instead.
				session.removeAttribute(DiamondGCUploadServlet.GC_LINES);
				doProcessGCeasy(request, response, (String) session.getAttribute(DiamondGCUploadServlet.FILE_PATH),
						(String) session.getAttribute(DiamondGCUploadServlet.ORIGINAL_FILE_NAME), lines, isNewReport,
						TimeFilterInputParser.parse(request), oParams);
				return;
			}
			String encodedPath = request.getParameter(PATH);
			if (!StringUtil.isValid(encodedPath)) {
				// When no parameter is given, a request attribute with the same name is accepted
				// instead.
				encodedPath = (String) request.getAttribute(PATH);
			}
			if (!StringUtil.isValid(encodedPath)) {
				throw new IllegalArgumentException("No GC log given. Please upload the GC log again.");
			}
			// The decoded value decides the source: a storage path is read through the storage
			// helpers, and anything else is treated as a local file.
			String filePath = CodecUtil.base64Decode(encodedPath);
			List<String> lines;
			String originalFileName;
			if (StorageUtil.isS3FilePath(filePath)) {
				originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(filePath);
				lines = DiamondGCS3ProcessServlet.readStorageFile(request, filePath);
			} else {
				// Without this check, a shared link could name any local file. For example, with
				// root /data/up, the path /data/up/../etc/x canonicalises to /data/etc/x and is
				// rejected.
				if (!isUnderUploadDir(filePath)) {
					throw new IllegalArgumentException("Report not found");
				}
				originalFileName = DiamondGCS3ProcessServlet.extractLocalOriginalFileName(filePath);
				lines = FileUtil.readFileContents(filePath);
			}
			doProcessGCeasy(request, response, filePath, originalFileName, lines, isNewReport, TimeFilterInputParser.parse(request), oParams);
		} catch (IllegalArgumentException iae) {
			routeToError(iae.getMessage(), request, response);
		} catch (Exception e) {
			s_logger.error("Failed to process the GC report: " + ExceptionUtil.getDetails(e));
			routeToError("Sorry, Failed to handle your request", request, response);
		}
	}

	/**
	 * Shared local reports are read only from below the upload root (-DuploadDir).
	 */
	public static boolean isUnderUploadDir(String filePath) throws IOException {
		String root = FileUtil.getRootDir();
		// Adding the separator means a sibling such as /data/up2/x does not pass as being under
		// /data/up, and the root itself is also rejected. A null root rejects every path.
		return root != null && new File(filePath).getCanonicalPath().startsWith(new File(root).getCanonicalPath() + File.separator);
	}

	private static void routeToError(String message, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// With no response to write to, the message is only logged.
		if (response == null) {
			s_logger.error(message);
			return;
		}
		UserErrorUtil.routeToErrorPage(message, request, response, App.GC_EASY);
	}
}
