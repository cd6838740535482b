<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.heaphero.reporter.TypeRefResponseExtractor"%>
<%
	TypeRefResponseExtractor chain = new TypeRefResponseExtractor();
	String error = chain.validateRequest(request);
%>
<!DOCTYPE html>
<html>
<head><title>Reference Chain</title></head>
<body>
<% if (error != null) { %><p><%= error %></p><% } else { %>
<h1><%= chain.buildObjTitle() %></h1>
<%= chain.buildObjTree() %>
<% if (chain.isActualDataPresent()) { %><%= chain.buildActualData(request) %><% } %>
<% } %>
</body>
</html>
