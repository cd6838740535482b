<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% Object json = request.getAttribute("JSON_STRING"); %>
<!DOCTYPE html>
<html>
<head><title>Debug information</title></head>
<body>
<h1>Debug information</h1>
<pre><%= json == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(json.toString()) %></pre>
</body>
</html>
