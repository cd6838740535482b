/*
 * Serves the application log report download by handing the work to ExportExtendedDataServlet. The
 * handler finds the RCA incident folder from the request's de, app and ts parameters and reads its
 * notes. A "log-error#" tag marks the incident as M3. ReportBuilder then resolves the app log
 * folder, which is passed as "filepath" on a mock request, so the delegate writes the file
 * straight into this response.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadAppLogReportServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ExportExtendedDataServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		Gson gson = GsonSerializationDeserialization.createGsonWithJavaTimeSupport();
		Response res = new Response();
		boolean written = false;

		try {

			String fileName = request.getParameter("fileName");

			StoreMan storeMan = StoreMan.getInstance(request);
			Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
			// Missing notes or tags count as a non-M3 incident rather than an error.
			boolean isM3Incident = notes != null && notes.getTags() != null
					&& notes.getTags().contains("log-error#");
			String appLogDirPath = ReportBuilder.getAppLogDirPath(request, fileName, storeMan, isM3Incident);

			MockHttpServletRequest mockHttpServletRequest = new MockHttpServletRequest();
			// The delegate reads only this parameter, so the original request's other parameters
			// are not passed on.
			mockHttpServletRequest.setParameter("filepath", appLogDirPath);

			ExportExtendedDataServlet exportExtendedDataServlet = new ExportExtendedDataServlet();

			exportExtendedDataServlet.doProcess(mockHttpServletRequest, response);
			// Set only after the delegate returns, so the finally block does not write JSON over a
			// download that was already sent.
			written = true;
			
			res.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Error to get time gap graph data: " + e.getMessage(), e);
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry! Failed to load the report!");
			// Although this returns, the finally block still writes the failure JSON, because
			// written is still false.
			return;
		}finally {
			if (!written) {
				PrintWriter out = response.getWriter();
				out.print(gson.toJson(res));
				out.flush();
			}
		}

	}
}
