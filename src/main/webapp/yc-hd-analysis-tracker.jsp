<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.ReportURL"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%
	// The incident's heap dump is still being analysed (hd-analysis-in-progress.txt is in its storage).
	boolean inProgress = ReportBuilder.doesHDAnalysisInProgressFileExist(request);
	String reportURL = StringEscapeUtils.escapeHtml4(ReportURL.heapDump.get(request));
%>
<!DOCTYPE html>
<html>
<head><title>Heap dump analysis</title></head>
<body>
<h1>Heap dump analysis</h1>
<% if (inProgress) { %>
<p>Heap Dump analysis is <b>still in progress</b>. Please visit this page in few minutes.</p>
<% } else { %>
<p>Heap Dump analysis is complete.</p>
<% } %>
<p><a href="<%= reportURL %>">Heap dump report</a></p>
</body>
</html>
