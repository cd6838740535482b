<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%@ page import="java.util.Map"%>
<%
	YCrashResult ycResult = ReportBuilder.process(request, response);
%>
<!DOCTYPE html>
<html>
<head><title>Kernel</title></head>
<body>
<h1>Kernel</h1>
<h2>dmesg</h2>
<pre><%= ycResult == null || ycResult.getDmesg() == null ? "No data" : StringEscapeUtils.escapeHtml4(ycResult.getDmesg()) %></pre>
<h2>Kernel parameters</h2>
<table>
<% if (ycResult != null && ycResult.getKernel() != null) {
	for (Map.Entry<String, String> param : ycResult.getKernel().getKernelParams().entrySet()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(param.getKey()) %></td><td><%= StringEscapeUtils.escapeHtml4(param.getValue()) %></td></tr>
<% } } %>
</table>
</body>
</html>
