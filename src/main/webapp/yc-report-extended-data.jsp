<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.report.ExtendedDataHTMLBuilder"%>
<%
	// One download card per file of the incident's extended-data folder; each posts to export-extended-data.
	String cards = ExtendedDataHTMLBuilder.buildHTMLContent(request);
%>
<!DOCTYPE html>
<html>
<head><title>Extended Data</title></head>
<body>
<h1>Extended Data</h1>
<%= cards.isEmpty() ? "<p>No extended data in this incident.</p>" : cards %>
</body>
</html>
