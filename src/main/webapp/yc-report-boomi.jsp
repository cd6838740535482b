<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.List"%>
<%@ page import="java.util.Map"%>
<%@ page import="com.renvalor.ycrash.entity.BoomiData"%>
<%@ page import="com.renvalor.ycrash.entity.Workflow"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilderPlatform"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%!
	static String esc(Object o) {
		return StringEscapeUtils.escapeHtml4(String.valueOf(o));
	}
%>
<%
	YCrashResult ycResult = ReportBuilderPlatform.doBoomiAnalysis(request, Workflow.RCA);
	BoomiData boomi = ycResult == null ? null : ycResult.getBoomi();
%>
<!DOCTYPE html>
<html>
<head><title>Boomi</title></head>
<body>
<h1>Boomi</h1>
<% if (boomi == null) { %>
<p>No Boomi data in this incident.</p>
<% } else { %>
<p>Process id: <%= esc(boomi.getProcessId()) %>, hours covered: <%= esc(boomi.getTimeDuration()) %>, total time period: <%= boomi.getTotalTimePeriod() %></p>
<h2>Jobs per 6 minutes</h2>
<table border="1"><tr><th>Until</th><th>Jobs</th><th>Execution time</th><th>Success=failure=pending=abort=error=in process</th></tr>
<% for (Map.Entry<String, Double> e : boomi.getJobReqMap().entrySet()) { %>
<tr><td><%= esc(e.getKey()) %></td><td><%= e.getValue() %></td><td><%= boomi.getExecMap().get(e.getKey()) %></td><td><%= esc(boomi.getJobStatusMap().get(e.getKey())) %></td></tr>
<% } %>
</table>
<% if (boomi.getRecentTenJobs() != null) { %>
<h2>Recent jobs</h2>
<table border="1"><tr><th>Job</th><th>Count</th></tr>
<% for (Map.Entry<String, Integer> e : boomi.getRecentTenJobs().entrySet()) { %>
<tr><td><%= esc(e.getKey()) %></td><td><%= e.getValue() %></td></tr>
<% } %>
</table>
<% } %>
<h2>Atom details</h2>
<table border="1">
<% for (List<String> row : boomi.getAtomDetailsList()) { %>
<tr><% for (String cell : row) { %><td><%= esc(cell) %></td><% } %></tr>
<% } %>
</table>
<% } %>
</body>
</html>
