/*
 * Serves an application log file from report storage as an HTTP download, for both GET and POST.
 * doProcess copies the request parameters into a MockHttpServletRequest and asks ReportBuilder for
 * the log path named by fileName. On dashboard, receiver or remote-storage deployments it appends
 * .gz to that path. downloadAppLogReport then opens the path through StoreMan's storage handler
 * and streams the bytes to the client. A JSON Response is written only when nothing has been
 * committed, which in practice means a failure occurred before streaming began.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadAppLogReportServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ExportExtendedDataServlet.class);
	/**
	 * 64 KiB, used both as the response buffer size and as the chunk size of the copy loop in
	 * stream.
	 */
	private static final int BUFFER_SIZE = 65536;

	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
	 *
	 * @param request  servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException      if an I/O error occurs
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Gson gson = GsonSerializationDeserialization.createGsonWithJavaTimeSupport();
		Response res = new Response();
		try {
			String fileName = request.getParameter("fileName");
			StoreMan storeMan = StoreMan.getInstance(request);
			MockHttpServletRequest mockReq = new MockHttpServletRequest();
			// Every request parameter is copied, so ReportBuilder sees the same inputs without
			// being handed the live request.
			request.getParameterMap().forEach((k, v) -> mockReq.setParameter(k, v));
			String appLogDirPath = ReportBuilder.getAppLogDirPath(mockReq, fileName, storeMan);
			appLogDirPath = applogDownloadExtension(appLogDirPath);
			downloadAppLogReport(response, storeMan, appLogDirPath);
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Error to get time gap graph data: " + e.getMessage(), e);
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry! Failed to load the report!");
		} finally {
			// A successful download has already committed the response through the streamed body,
			// so this JSON is written only when streaming never started; writing it afterwards
			// would fail or corrupt the file.
			if (!response.isCommitted()) {
				PrintWriter out = response.getWriter();
				out.print(gson.toJson(res));
				out.flush();
			}
		}

	}

	public String applogDownloadExtension(String appLogDirPath) {
		// Appends .gz only for dashboard or receiver instances or remote storage, so app.log
		// becomes app.log.gz there; in every other case the path is returned unchanged.
		if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() || AppOffering.isRemoteStorage()) {
			appLogDirPath += ".gz";
		}
		return appLogDirPath;
	}

	public void downloadAppLogReport(HttpServletResponse response, StoreMan storeMan, String filePath) throws IOException, ServletException {
		try {
			String fileName = storeMan.getFileName(filePath);
			response.setContentType("application/" + fileName.substring(fileName.lastIndexOf('.') + 1));
			response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(fileName.replaceFirst("ed-", ""), "UTF-8") + "\"");
			// Prepare streams.
			try (InputStream in = storeMan.getStorageHandler().getStream(filePath)) {
				// Only names ending in .gz are sent as application/gzip; every other name is sent
				// as application/txt.
				String contentType = fileName.endsWith(".gz") ? "application/gzip" : "application/txt";
				stream(in, response, fileName, contentType);
			}
		} catch (Exception e) {
			s_logger.error("Failed to download the extended data file: " + ExceptionUtil.getDetails(e));
			// Wrapping the failure in IOException passes it to doProcess, which answers with a
			// failure JSON if nothing has been written yet.
			throw new IOException(e);
		}

	}

	/**
	 * <p>
	 * Stream an {@code InputStream} to the client as a file download — sets
	 * headers, copies bytes, closes both streams.
	 * </p>
	 *
	 * @param in          the {@code InputStream} to stream. Closed by this method.
	 * @param response    the {@code HttpServletResponse} to write the file to.
	 * @param fileName    the filename presented to the client in the
	 *                    {@code Content-Disposition} header.
	 * @param contentType the MIME type of the file (e.g. {@code "text/plain;charset=UTF-8"}).
	 *                    stream() does <em>not</em> apply a charset itself.
	 *                    May be {@code null}, in which case
	 *                    {@code "application/octet-stream"} is used.
	 * @throws IOException if an I/O error occurs while reading from {@code in} or writing to the response.
	 */
	public static void stream(final InputStream in, final HttpServletResponse response,
	                           final String fileName, final String contentType) throws IOException {
		// reset clears any status, headers and buffered body already set, including headers the
		// caller set, so it must run before any byte is written; afterwards only the type and
		// disposition set below apply.
		response.reset();
		// setBufferSize is only allowed before any content is written, which is why it follows
		// reset directly.
		response.setBufferSize(BUFFER_SIZE);
		response.setContentType(contentType != null ? contentType : "application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		// Both the passed stream and the response stream are closed on exit, even when a read or
		// write throws; closing the response stream commits the response.
		try (in; OutputStream out = response.getOutputStream()) {
			final byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// Copies in chunks of up to 64 KiB until read returns -1 at end of stream; only the
			// len bytes actually read in each pass are written.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		}
	}
}
