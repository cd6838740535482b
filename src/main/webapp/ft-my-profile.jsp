<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<% com.renvalor.entity.User user = (com.renvalor.entity.User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><title>My profile</title></head>
<body>
<h1>My profile</h1>
<% if (user == null) { %>
<p>Please sign in.</p>
<% } else { %>
<p>Name: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(user.getName())) %></p>
<p>Email: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(user.getEmail())) %></p>
<p>Phone: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(user.getPhoneNum())) %></p>
<% } %>
</body>
</html>
