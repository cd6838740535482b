<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.StorageHTMLBuilder"%>
<%
	YCrashResult ycResult = ReportBuilder.process(request, response);
%>
<!DOCTYPE html>
<html>
<head><title>Disk usage</title></head>
<body>
<h1>Disk usage</h1>
<table><%= StorageHTMLBuilder.buildDFTableRows(ycResult) %></table>
</body>
</html>
