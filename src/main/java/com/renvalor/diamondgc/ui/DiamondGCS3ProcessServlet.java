/*
 * GET and POST both run doProcess. It checks the key, reads the object's lines from the
 * organisation's GC bucket, builds the time filter and initial-timestamp parameters from the
 * request, and hands everything to doProcessGCeasy. MyGCReportServlet also uses the static helpers
 * here to read storage objects and recover the user's file name for shared reports.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.api.InitialTimeStampInputParser;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analyses a GC log the browser uploaded straight to the storage bucket: the progress page passes
 * the object's key ("key", as S3 appends it to the success redirect), the log is read from the GC
 * bucket and analysed like an uploaded one.
 */
public class DiamondGCS3ProcessServlet extends CrossOverServlet {
	private static final Logger s_logger = LogManager.getLogger(DiamondGCS3ProcessServlet.class);

	public static final String KEY = "key";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String key = request.getParameter(KEY);
			// A missing key, or one that is not a storage path, stops here. The message of this
			// IllegalArgumentException is what the user sees on the error page.
			if (!StorageUtil.isS3FilePath(key)) {
				throw new IllegalArgumentException("No uploaded GC log found");
			}
			List<String> lines = readStorageFile(request, key);
			OtherParameters oParams = new OtherParameters();
			oParams.setInitialTimeStamp(InitialTimeStampInputParser.parse(request));
			// The display name comes from the key. TRUE fills the same argument that
			// MyGCReportServlet fills from isNewReport.
			doProcessGCeasy(request, response, key, extractS3OriginalFileName(key), lines, Boolean.TRUE, TimeFilterInputParser.parse(request), oParams);
		} catch (IllegalArgumentException iae) {
			// Only IllegalArgumentException messages reach the user. Every other failure is logged
			// with its details and replaced by a generic message.
			UserErrorUtil.routeToErrorPage(iae.getMessage(), request, response, App.GC_EASY);
		} catch (Exception e) {
			s_logger.error("Failed to process the uploaded GC log: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.GC_EASY);
		}
	}

	/**
	 * The lines of a GC log object in the GC bucket of the request's organisation.
	 */
	public static List<String> readStorageFile(HttpServletRequest request, String storagePath) {
		// The bucket depends on the request's organisation, so the same key read under another
		// organisation looks in a different bucket.
		String bucket = S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
		return StorageUtil.getReader().readStorageFileContents(bucket, storagePath);
	}

	/**
	 * The name the user's file had: storage keys end in "<upload time>--<file name>".
	 */
	public static String extractS3OriginalFileName(String storagePath) {
		String name = FileUtil.extractFileName(storagePath);
		if (name == null) {
			return null;
		}
		// Only the first delimiter is cut off, so a file name that itself contains the delimiter
		// stays whole. A name with no delimiter is returned as it is.
		int index = name.indexOf(FileUtil.NAME_DELIMITER);
		return index == -1 ? name : name.substring(index + FileUtil.NAME_DELIMITER.length());
	}

	/**
	 * The name the user's file had: local files are "<id>--<file name>", gzipped when archived.
	 */
	public static String extractLocalOriginalFileName(String filePath) {
		String name = extractS3OriginalFileName(filePath);
		// The gzip extension is removed once, so the user sees the name they uploaded rather than
		// the archived one.
		if (StringUtil.isValid(name) && name.endsWith(FileUtil.GZ_EXTENSION)) {
			name = name.substring(0, name.length() - FileUtil.GZ_EXTENSION.length());
		}
		return name;
	}
}
