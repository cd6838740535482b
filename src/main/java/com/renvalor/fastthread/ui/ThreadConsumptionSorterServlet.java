/*
 * Re-sorts the threads of one analysed dump by resource use and answers with JSON holding an HTML
 * table, plus graph JSON when the sort is by CPU. GET and POST both go to doProcess, which reads
 * the order, dump index and row count parameters. It takes the dump from the multi-dump result in
 * the session, or else the single result stored at position 1, then sorts its threads and passes
 * the sorted list to the HTML builder. With no analysis found it writes the plain text
 * "sessionExpired" instead of JSON.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter.Order;
import com.renvalor.fastthread.reporter.ThreadResourcesConsumptionHTMLBuilder;
import com.renvalor.fastthread.reporter.ThreadResourcesConsumptionHTMLBuilder.RecordCount;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ThreadConsumptionSorterServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ThreadConsumptionSorterServlet.class);
  /**
   * The value sent under this name goes to Order.valueOf, so it must match an Order constant name
   * exactly; the value under ROW_COUNT goes to RecordCount.valueOf in the same way.
   */
  public static final String ORDER_TYPE = "orderType";
	public static final String ROW_COUNT = "rowCount";

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doProcess(request, response);
  }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Static, so it can be invoked without a servlet instance.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		MultiDumpAnalysisResult mResult = null;
		AnalysisResult aResult = null;
		try {
			String orderType = request.getParameter(ORDER_TYPE);
			String dumpId    = request.getParameter("dumpId");
			String rowCount  = request.getParameter(ROW_COUNT);
			String cpuCountReq = request.getParameter("cpuCount");
			// cpuCount defaults to 1 when absent, and it is parsed before the required parameters
			// are checked, so a non-numeric value throws here and is only logged.
			int cpuCount = StringUtil.isValid(cpuCountReq) ? Integer.parseInt(cpuCountReq) : 1;

			// A missing or invalid orderType, dumpId or rowCount ends the request with an empty
			// body.
			if(!StringUtil.isValid(orderType)){
				return;
			}
			if(!StringUtil.isValid(dumpId)){
				return;
			}
			if(!StringUtil.isValid(rowCount)){
				return;
			}
			// dumpId is 1-based against the multi-dump list, so "2" selects index 1; without a
			// multi-dump result, dumpId is not used to pick the dump and position 1 is read.
			mResult = SessionReportManager.getMResultFromSession(request);
			if (mResult != null) {
				aResult = mResult.getAnalysisResults().get(Integer.valueOf(dumpId) - 1);
			} else {
				aResult = SessionReportManager.getAnalysisResultFromSession(request, 1);
			}
			if(aResult == null) {
				response.getWriter().write("sessionExpired");
				return;
			}
			// Order.valueOf throws IllegalArgumentException for an unknown name, which lands in
			// the catch below.
			List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(Order.valueOf(orderType), aResult.getThreadDump().getThreads());
			StringBuilder threadResourceConsumptionTable = ThreadResourcesConsumptionHTMLBuilder.toTableContent(sortedThreads, Integer.valueOf(dumpId), RecordCount.valueOf(rowCount), new ProblemPrinter(AppOffering.displayFTPremiumFeature(request)), request);
			JSONObject result = new JSONObject();
			result.put("consumptionTable", threadResourceConsumptionTable.toString());
			// Only the two CPU orders add graph data; the comparison ignores case against the
			// constants' toString.
			if(orderType.equalsIgnoreCase(Order.CPU_ASCENDING.toString()) || orderType.equalsIgnoreCase(Order.CPU_DESCENDING.toString())) {
				result.put("cpuGraphJSON", ThreadResourcesConsumptionHTMLBuilder.buildGraphJson(sortedThreads, Order.valueOf(orderType), cpuCount));
			}

			// The content type is set only on the success path, so the "sessionExpired" text goes
			// out without it.
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			// Failures are logged only, and the client gets whatever was written before the
			// exception, usually nothing.
			s_logger.error("Failed to build table: " + ExceptionUtil.getDetails(e));
		}
	}
}
