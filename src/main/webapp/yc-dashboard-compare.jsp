<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- Two incident reports (their yc-report.jsp?... links) compared by yc-compare-report (CompareToolServlet). --%>
<%
	String baseline = request.getParameter("baseline") == null ? "" : request.getParameter("baseline");
	String benchmark = request.getParameter("benchmark") == null ? "" : request.getParameter("benchmark");
%>
<!DOCTYPE html>
<html>
<head><title>Compare Reports</title></head>
<body>
<h1>Compare Reports</h1>
<form method="post" action="yc-compare-report">
	<p>Baseline incident report <input name="baseline" size="100" required placeholder="yc-report.jsp?ou=...&amp;de=...&amp;app=...&amp;ts=..." value="<%= StringEscapeUtils.escapeHtml4(baseline) %>"></p>
	<p>Benchmark incident report <input name="benchmark" size="100" required placeholder="yc-report.jsp?ou=...&amp;de=...&amp;app=...&amp;ts=..." value="<%= StringEscapeUtils.escapeHtml4(benchmark) %>"></p>
	<button>Compare</button>
</form>
</body>
</html>
