<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.heaphero.entity.web.WebResponse"%>
<%@ page import="com.renvalor.heaphero.entity.web.ReportResponse"%>
<%
	WebResponse report = (WebResponse) session.getAttribute("hdJsonResponse");
	if (report == null) {
		response.sendRedirect("heap-index.jsp");
		return;
	}
	String[] titles = { "Duplicate Strings", "Duplicate Objects", "Duplicate Primitive Arrays", "Inefficient Collections",
			"Inefficient Object Arrays", "Inefficient Primitive Arrays", "Boxed Numbers" };
	ReportResponse.Section[] sections = { report.dStrings, report.dObjects, report.dPrimitiveArrays, report.iCollections,
			report.iObjectArrays, report.iPrimitiveArrays, report.boxedNumbers };
%>
<!DOCTYPE html>
<html>
<head><title>Heap Dump Report</title></head>
<body>
<h1>Heap Dump Report</h1>
<% for (int i = 0; i < sections.length; i++) { ReportResponse.Section s = sections[i]; %>
<h2 id="section<%= i %>"><%= titles[i] %></h2>
<% if (!s.isDetected) { %><p>Not detected.</p><% } else { %>
<p>Memory wasted: <%= s.overhead %>. Total: <%= s.totalCount %><%= s.uniqueCount != null ? ", unique: " + s.uniqueCount : "" %><%= s.inefficientCount != null ? ", inefficient: " + s.inefficientCount : "" %></p>
<% if (s.histogram != null) { %><table border="1"><%= s.histogram %></table><% } %>
<% if (s.typeHistogram != null) { %><h3>By type</h3><table border="1"><%= s.typeHistogram %></table><% } %>
<% if (s.isReferencesHistogram) { %><h3>Who is holding them</h3><table border="1"><%= s.referencesHistogram %></table><% } %>
<% } %>
<% } %>
<h2>Objects Waiting for Finalization</h2>
<% if (report.finalizationResponse.isFinalizationTreeDetected) { %>
<p>Memory retained: <%= report.finalizationResponse.finalizationOverhead %></p><%= report.finalizationResponse.finalizationObjectTree %>
<% } else { %><p>Not detected.</p><% } %>
</body>
</html>
