/*
 * GET and POST both run doProcess, which authorizes the call, builds the registry path, appends
 * the device if it is absent and answers "true"; errors become an error response under
 * ycAttendance.
 */
package com.renvalor.ycrash.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.AttendanceRegistryUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's check-in: records the device ("de") once in the day's attendance registry
 * <root>/<OU>/<yyyy>/<MM>/<dd>/<hostPort>-attendance-registry.txt, one device a line, the file
 * YCHostsAPIServlet and YCReceiverServlet.getDevicesCount read.
 */
public class YCAttendanceServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YCAttendanceServlet.class);

	public static final String ROOT_ELEMENT = "ycAttendance";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			final AcceptType acceptType = BaseAPIServlet.acceptType(request);

			// An unauthorized call ends here, and this method writes nothing.
			AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, ROOT_ELEMENT);
			if (!authData.isAuthorized())
				return;

			StoreMan storeMan = StoreMan.getInstance(request);
			// Each server host and port keeps its own registry file for the day, so one device can
			// appear once in several files.
			String registryFile = storeMan.computeStorageDir(request, Workflow.RCA, false, true)
					.append(storeMan.getStorageHandler().separator())
					.append(AttendanceRegistryUtil.getDay(request.getParameter(YCReceiverServlet.TIME_STAMP)))
					.append(storeMan.getStorageHandler().separator()).append(LCFilter.getHostPort())
					.append("-attendance-registry.txt").toString();
			String device = request.getParameter(YCReceiverServlet.DEVICE);
			// When there is no file yet the list is null, so the first check-in of the day creates
			// the file with this device.
			List<String> devices = storeMan.doesFileExist(registryFile) ? storeMan.read(registryFile) : null;
			// contains uses exact, case-sensitive string equality, so a device already listed is
			// not written again.
			if (devices == null || !devices.contains(device)) {
				storeMan.createOrAppend(registryFile, Arrays.asList(device));
			}
			HttpResponseUtil.writeResponse(response, "true", acceptType);
		} catch (Exception e) {
			s_logger.error("Failed to record attendance: " + ExceptionUtil.getDetails(e));
			// The accept type is read again here because the one from the try block is out of
			// scope.
			BaseAPIServlet.writeErrorResponse(response, e,
					"Failed to handle the request",
					BaseAPIServlet.acceptType(request), ROOT_ELEMENT);
		}
	}
}
