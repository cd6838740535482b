<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.ResourcesHTMLReporter"%>
<%
	YCrashResult ycResult = ReportBuilder.process(request, response);
	if (ycResult == null || ycResult.getVmStatResult() == null) {
		response.sendRedirect("yc-report-no-data.jsp?" + request.getQueryString());
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Resources</title></head>
<body>
<h1>Resources (vmstat)</h1>
<h2>Run queue (r)</h2>
<pre><%= ResourcesHTMLReporter.buildVMStatJSON(ycResult.getVmStatResult().getTimestamps(), ycResult.getVmStatResult().getR()) %></pre>
<h2>CPU</h2>
<pre><%= ResourcesHTMLReporter.buildVMStatJSON(ycResult.getVmStatResult().getTimestamps(), ycResult.getVmStatResult().getCpu()) %></pre>
</body>
</html>
