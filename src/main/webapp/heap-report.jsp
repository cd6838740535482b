<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.heaphero.entity.HDAnalysisResult"%>
<%
	HDAnalysisResult result = (HDAnalysisResult) session.getAttribute("hdAnalysisResult");
	if (result == null) {
		response.sendRedirect("heap-index.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Heap Dump Report</title></head>
<body>
<h1>Heap Dump Report: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(result.getFileName())) %></h1>
<p>Heap size: <%= result.getHeapSize() %><br/>Objects: <%= result.getObjectCount() %><br/>Classes: <%= result.getClassCount() %><br/>
Memory wasted: <%= result.getWastedMemoryPercentage() %></p>
</body>
</html>
