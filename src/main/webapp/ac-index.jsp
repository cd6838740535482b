<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% Object message = request.getAttribute("message"); %>
<!DOCTYPE html>
<html>
<head><title>Academy</title></head>
<body>
<h1>Academy</h1>
<% if (message != null) { %><p><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(message.toString()) %></p><% } %>
<ul>
<li><a href="ac-course-java-performance.jsp">Java performance training</a></li>
<li><a href="yc-signin.jsp">Sign in</a></li>
</ul>
</body>
</html>
