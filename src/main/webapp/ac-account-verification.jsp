<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% Object status = request.getAttribute("RS_STATUS"); %>
<!DOCTYPE html>
<html>
<head><title>Registration</title></head>
<body>
<h1>Registration</h1>
<p><%= status == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(status.toString()) %></p>
</body>
</html>
