<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>GC Log Analyzer - Error</title></head>
<body>
<h1>Sorry</h1>
<p><%= session.getAttribute("error") != null ? org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(session.getAttribute("error"))) : "Failed to analyze your GC log." %></p>
<p><a href="gc-index.jsp">Upload another file</a></p>
</body>
</html>
