<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.nm.entity.NativeMemoryAnalysisResult"%>
<%@ page import="com.renvalor.nm.report.NativeMemoryHtmlBuilder"%>
<%
	NativeMemoryAnalysisResult result = (NativeMemoryAnalysisResult) session.getAttribute("nativeMemoryAnalysisResult");
	if (result == null) {
		response.sendRedirect("index.jsp");
		return;
	}
	String fileName = (String) session.getAttribute("nmtFileName");
%>
<!DOCTYPE html>
<html>
<head><title>Native Memory Report</title></head>
<body>
<h1>Native Memory Report</h1>
<p>File: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(fileName)) %></p>
<h2>Problems</h2>
<%= NativeMemoryHtmlBuilder.nmtProblems(result) %>
<h2>Summary</h2>
<%= NativeMemoryHtmlBuilder.buildNativeMemorySummary(result.getSummary()) %>
<h2>Regions</h2>
<%= NativeMemoryHtmlBuilder.buildNativeMemoryRegions(result.getRegions()) %>
<% if (result.getTrends() != null) { %>
<h2>Trends</h2>
<%= NativeMemoryHtmlBuilder.combinedReservedCommittedRegionsWise(result.getTrends()) %>
<% } %>
</body>
</html>
