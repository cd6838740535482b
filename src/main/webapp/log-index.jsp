<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% Object message = request.getAttribute("message"); %>
<!DOCTYPE html>
<html>
<head><title>Home</title></head>
<body>
<h1>Home</h1>
<% if (message != null) { %><p><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(message.toString()) %></p><% } %>
<ul>
<li><a href="gc-index.jsp">GC Log Analyzer</a></li>
<li><a href="ft-index.jsp">Thread Dump Analyzer</a></li>
<li><a href="heap-index.jsp">Heap Dump Analyzer</a></li>
<li><a href="yc-signin.jsp">Sign in</a></li>
</ul>
</body>
</html>
