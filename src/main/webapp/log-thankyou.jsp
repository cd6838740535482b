<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% Object message = request.getAttribute("message"); %>
<!DOCTYPE html>
<html>
<head><title>Signed out</title></head>
<body>
<h1>Thank you</h1>
<p>You have been signed out.</p>
<% if (message != null) { %><p><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(message.toString()) %></p><% } %>
<p><a href="log-index.jsp">Home</a></p>
</body>
</html>
