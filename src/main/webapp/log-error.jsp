<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%
	Object message = session.getAttribute("error");
%>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Sorry!</h1>
<p><%= message == null ? "Failed to handle your request." : org.apache.commons.text.StringEscapeUtils.escapeHtml4(message.toString()) %></p>
</body>
</html>
