<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.util.UserErrorUtil"%>
<!DOCTYPE html>
<html>
<head><title>GC Log Analyzer - Error</title></head>
<body>
<h1><%= UserErrorUtil.getErrorTitle(request, null) %></h1>
<p><%= UserErrorUtil.getErrorMessage(request, null) %></p>
<p><a href="gc-index.jsp">Upload another file</a></p>
</body>
</html>
