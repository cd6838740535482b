/*
 * Streams an agent executable or shell script to the browser as an attachment. doProcess refuses
 * unless the offering is enterprise or cloud, and also refuses tight-secure requests. getAgentPath
 * then turns the "at" and "arc" parameters into a relative path, a file name and a content type.
 * The file is copied to the response one byte at a time.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportAgentServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ExportAgentServlet.class);
	/**
	 * These are request parameter names: "at" picks the OS folder and "arc" picks the architecture
	 * folder.
	 */
	public static final String AGENT_TYPE = "at";
	public static final String ARCHITECHTURE_TYPE = "arc";

	public static final String SECURITY_MSG = "Sorry! This page is disabled for security reasons.";
	public static final String FOLDER_WINDOWS = "windows";
	public static final String FOLDER_LINUX = "linux";
	public static final String FOLDER_MAC = "mac";

	public static final String AMD_64 = "amd64";
	public static final String ARM_64 = "arm64";

	public static final String AGENT_EXE = "yc.exe";
	public static final String AGENT_SHELL = "yc";

	public static final String CONTENT_TYPE_EXE = "application/x-msdownload";
	public static final String CONTENT_TYPE_SHELL = "text/x-shellscript";
	/**
	 * CONTENT_TYPE, FILE_NAME and AGENT_PATH are the keys of the map built by getAgentPath and
	 * read back in doProcess.
	 */
	public static final String CONTENT_TYPE = "contentType";

	public static final String FILE_NAME = "fileName";
	public static final String AGENT_PATH = "agentPath";
	
	private static final String PARENT_FOLDER = "yc-360-script";

	public ExportAgentServlet() {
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
		OutputStream out = null;
		FileInputStream fis = null;

		try {
			// Outside a test context this forwards to /error.jsp. In a test context it only sets
			// the message and returns without forwarding.
			if (!AppOffering.isEnterprise() && !AppOffering.isYCCloud()) {
				UserErrorUtil.setErrorMsgInRequest(SECURITY_MSG, request);
				if (TContext.isTest()) {
					return;
				}
				request.getRequestDispatcher("/error.jsp").forward(request, response);
				return;
			}

			if (SecurityUtil.isTightSecure(request)) {
				UserErrorUtil.setErrorMsgInRequest(SECURITY_MSG, request);
				request.getRequestDispatcher("/error.jsp").forward(request, response);
				return;
			}

			Map<String, String> map = getAgentPath(request);

			String contentType = map.get(CONTENT_TYPE);
			String fileName = map.get(FILE_NAME);
			String agentPath = map.get(AGENT_PATH);

			// Headers are set before the file is opened. If the file is missing, the exception is
			// logged and the client receives the attachment headers with an empty body.
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

			out = response.getOutputStream();

			// In cloud mode the path is prefixed with "/" and resolved with getRealPath under the
			// web application root. Otherwise the relative path goes straight to FileInputStream,
			// which resolves it against the process working directory.
			if (AppOffering.isYCCloud()) {
				agentPath = "/" + agentPath;
				ServletContext ctx = getServletContext();
				String realPath = ctx.getRealPath(agentPath);
				File file = new File(realPath);
				fis = new FileInputStream(file);
			} else {
				fis = new FileInputStream(agentPath);
			}

			int bytes;
			while ((bytes = fis.read()) != -1) {
				out.write(bytes);
			}
		} catch (Exception e) {
			s_logger.error("Failed to export yc-360 script file - " + ExceptionUtil.getDetails(e));
			return;
		} finally {
			// The output is flushed and closed before the input, on both the success and failure
			// paths. A failure while closing propagates as IOException.
			if (out != null) {
				out.flush();
				out.close();
			}

			if (fis != null) {
				fis.close();
			}
		}
	}

	private static Map<String, String> getAgentPath(HttpServletRequest request) {
		try {
			// With at=windows and arc=arm64 the path is PARENT_FOLDER/windows/arm64/yc.exe with
			// application/x-msdownload. With no parameters it is PARENT_FOLDER/linux/yc with
			// text/x-shellscript. mac keeps the shell type and name.
			StringBuilder sb = new StringBuilder(PARENT_FOLDER).append("/");
			// default content type and filename are for linux, if file download is invoked
			// without any params
			String contentType = CONTENT_TYPE_SHELL;
			String fileName = AGENT_SHELL;

			String agentType = request.getParameter(AGENT_TYPE);
			if (FOLDER_WINDOWS.equalsIgnoreCase(agentType)) {
				sb.append(FOLDER_WINDOWS).append("/");
				contentType = CONTENT_TYPE_EXE;
				fileName = AGENT_EXE;
			} else if (FOLDER_MAC.equalsIgnoreCase(agentType)) {
				sb.append(FOLDER_MAC).append("/");
			} else {
				sb.append(FOLDER_LINUX).append("/");
			}

			String arcType = request.getParameter(ARCHITECHTURE_TYPE);
			// The architecture segment is added only when arc is valid. Any value other than arm64
			// (case-insensitive) selects amd64.
			if (StringUtil.isValid(arcType)) {
				if (ARM_64.equalsIgnoreCase(arcType)) {
					sb.append(ARM_64).append("/");
				} else {
					sb.append(AMD_64).append("/");
				}
			}
			sb.append(fileName);
			Map<String, String> map = new HashMap<String, String>();
			map.put(AGENT_PATH, sb.toString());
			map.put(FILE_NAME, fileName);
			map.put(CONTENT_TYPE, contentType);
			return map;
		} catch (Exception e) {
			// The exception is rethrown unchanged, so it reaches the catch in doProcess.
			throw e;
		}
	}
}
