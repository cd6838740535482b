<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.entity.top.analysis.TaskTableRow"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.ProcessHTMLBuilder"%>
<%
	YCrashResult ycResult = ReportBuilder.process(request, response);
	if (ycResult == null || ycResult.getTopResult() == null || ycResult.getTopResult().getTable() == null) {
		response.sendRedirect("yc-report-no-data.jsp?" + request.getQueryString());
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Processes</title></head>
<body>
<h1>Processes</h1>
<p><%= ProcessHTMLBuilder.getSubTitle(ycResult) %></p>
<%= ProcessHTMLBuilder.buildAllAlerts(ycResult.getRcaReport()) %>
<table>
<tr><th>PID</th><th>User</th><th>CPU</th><th>Memory</th><th>Time</th><th>Command</th></tr>
<%
	int i = 0;
	for (TaskTableRow row : ycResult.getTopResult().getTable().values()) {
		out.print(ProcessHTMLBuilder.buildTopTableRow(ycResult, row, i++));
	}
%>
</table>
</body>
</html>
