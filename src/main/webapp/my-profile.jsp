<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%
	com.renvalor.entity.User user = (com.renvalor.entity.User) session.getAttribute("user");
	Object message = request.getAttribute("message");
%>
<%!
	private static String attr(String value) {
		return value == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(value);
	}
%>
<!DOCTYPE html>
<html>
<head><title>My profile</title></head>
<body>
<h1>My profile</h1>
<% if (message != null) { %><p><%= attr(message.toString()) %></p><% } %>
<% if (user == null) { %>
<p>Please sign in.</p>
<% } else { %>
<form action="update-personnel-details" method="post">
<p><label>Name <input type="text" name="name" value="<%= attr(user.getName()) %>"></label></p>
<p><label>Email <input type="email" name="emailId" value="<%= attr(user.getEmail()) %>"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label>Company <input type="text" name="companyName" value="<%= attr(user.getEnterprise()) %>"></label></p>
<p><label>Phone <input type="tel" name="phoneNum" value="<%= attr(user.getPhoneNum()) %>"></label></p>
<p><button type="submit">Save</button></p>
</form>
<% } %>
</body>
</html>
