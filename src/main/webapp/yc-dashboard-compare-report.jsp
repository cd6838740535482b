<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.compare.CompareReport"%>
<%@ page import="com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%
	CompareReport cReport = (CompareReport) request.getAttribute("result");
	if (cReport == null) {
		response.sendRedirect("yc-error.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Compare incidents</title></head>
<body>
<h1>Compare incidents</h1>
<p>Baseline: <%= StringEscapeUtils.escapeHtml4(String.valueOf(cReport.getBaseLineFields())) %></p>
<p>Benchmark: <%= StringEscapeUtils.escapeHtml4(String.valueOf(cReport.getBenchMarkFields())) %></p>
<% if (cReport.getCompareReportGC() != null) { %><h2>GC</h2><table><%= DashboardCompareReportHTMLBuilder.buildGCCompareReport(cReport.getCompareReportGC()) %></table><% } %>
<% if (cReport.getCompareReportThread() != null) { %><h2>Threads</h2><table><%= DashboardCompareReportHTMLBuilder.buildThreadCompareReport(cReport.getCompareReportThread()) %></table><% } %>
<% if (cReport.getCompareReportHeap() != null) { %><h2>Heap</h2><table><%= DashboardCompareReportHTMLBuilder.buildHeapCompareReport(cReport.getCompareReportHeap()) %></table><% } %>
<% if (cReport.getCompareReportProcess() != null) { %><h2>Processes</h2><table><%= DashboardCompareReportHTMLBuilder.buildProcessCompareReport(cReport.getCompareReportProcess()) %></table><% } %>
<% if (cReport.getCompareReportStorage() != null) { %><h2>Disk</h2><table><%= DashboardCompareReportHTMLBuilder.buildStorageCompareReport(cReport.getCompareReportStorage()) %></table><% } %>
</body>
</html>
