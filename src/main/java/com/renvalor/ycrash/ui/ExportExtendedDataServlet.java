/*
 * Sends a stored extended-data file as a download. doProcess refuses tight-secure requests, then
 * uses the "filepath" parameter to get the file's name and storage stream from StoreMan. It sets
 * the content type and download name from that name and passes the stream to export.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportExtendedDataServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ExportExtendedDataServlet.class);

	public ExportExtendedDataServlet() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		try {
			String filePath = request.getParameter("filepath");
			if (SecurityUtil.isTightSecure(request)) {
				UserErrorUtil.setErrorMsgInRequest("Sorry! This page is disabled for security reasons.", request);
				request.getRequestDispatcher("/error.jsp").forward(request, response);
				return ;
			}

			OutputStream out = response.getOutputStream();

			StoreMan storeMan = StoreMan.getInstance(request);
			String fileName = storeMan.getFileName(filePath);
			// Content type is derived from the file extension
			response.setContentType("application/"+fileName.substring(fileName.lastIndexOf('.') + 1));
			// Stripping off the 'ed-' prefix from the downloaded file name
			String encodedFileName = URLEncoder.encode(fileName.replaceFirst("ed-", ""), "UTF-8");
			// For "ed-report.zip" the content type becomes application/zip and the name becomes
			// "report.zip". A name without a dot puts the whole name after "application/", because
			// lastIndexOf returns -1. replaceFirst removes the first "ed-" wherever it occurs, and
			// URLEncoder turns spaces into '+'.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\"");
			InputStream in = storeMan.getStorageHandler().getStream(filePath);
			export(in, out);

		} catch (Exception e) {
			// Failures are only logged. If they happen after the headers are set, the client gets
			// the headers with no content.
			s_logger.error("Failed to download the extended data file: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Copies one byte at a time, then always closes both streams, output first. Copy errors are
	 * logged and swallowed, and only a failure while flushing or closing reaches the caller as
	 * IOException.
	 */
	public static void export(InputStream in, OutputStream out) throws IOException {

		try {

			int bytes;
			while ((bytes = in.read()) != -1) {
				out.write(bytes);
			}

		} catch (Exception e) {
			s_logger.error("Failed to write the extended data bytes: " + ExceptionUtil.getDetails(e));
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}

			if (in != null) {
				in.close();
			}
		}
	}
}
