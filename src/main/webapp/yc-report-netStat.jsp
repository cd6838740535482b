<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.NetworkHTMLBuilder"%>
<%
	YCrashResult ycResult = ReportBuilder.process(request, response);
	if (ycResult == null || ycResult.getNetstatResult() == null) {
		response.sendRedirect("yc-report-no-data.jsp?" + request.getQueryString());
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Network</title></head>
<body>
<h1>Network</h1>
<h2>Connections by host and state</h2>
<table><%= NetworkHTMLBuilder.buildNetStatStateTableRows(ycResult.getNetstatResult().getHostStatescount(), ycResult.getRcaReport()) %></table>
<% if (ycResult.getPing() != null) { %>
<h2>Ping</h2>
<%= NetworkHTMLBuilder.buildProblemsStatements(ycResult) %>
<pre><%= NetworkHTMLBuilder.buildPingTimeJSON(ycResult.getPing()) %></pre>
<% } %>
</body>
</html>
