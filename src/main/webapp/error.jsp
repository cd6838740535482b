<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%
	Object error = request.getAttribute("error");
	if (error == null) {
		error = session.getAttribute("error");
	}
%>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Sorry</h1>
<p><%= error != null ? error : "Sorry, Failed to handle your request" %></p>
<p><a href="index.jsp">Home</a></p>
</body>
</html>
