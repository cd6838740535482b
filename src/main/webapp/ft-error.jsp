<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Thread Dump Analyzer - Error</title></head>
<body>
<h1>Sorry</h1>
<p><%= session.getAttribute("error") != null ? session.getAttribute("error") : "Failed to analyze your thread dumps." %></p>
<p><a href="ft-index.jsp">Upload another file</a></p>
</body>
</html>
