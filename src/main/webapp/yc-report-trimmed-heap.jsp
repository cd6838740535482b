<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.diamondgc.entity.FormattedJVMHeapStats"%>
<%@ page import="com.renvalor.ycrash.entity.YCrashResult"%>
<%@ page import="com.renvalor.ycrash.entity.heap.HDSub"%>
<%@ page import="com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%@ page import="com.renvalor.ycrash.report.HDSubHTMLBuilder"%>
<%
	// Heap summary of the incident's hdsub file (class histogram, heap sizes, flags, system properties)
	// when no full heap dump report exists.
	YCrashResult ycResult = ReportBuilder.doHDSubAnalysis(request);
	HDSub hdSub = ycResult.getHdSub();
	FormattedJVMHeapStats heap = hdSub == null || hdSub.getHeapInfo() == null ? null
			: HDSubHTMLBuilder.buildFormattedHeapStats(hdSub.getHeapInfo());
%>
<!DOCTYPE html>
<html>
<head><title>Heap</title></head>
<body>
<h1>Heap</h1>
<% if (hdSub == null || !HDSubHTMLBuilder.isHDSubDataValid(hdSub)) { %>
<p>No heap data in this incident.</p>
<% } else { %>
<% if (heap != null) { %>
<h2>Heap size (<%= heap.getFormat() %>)</h2>
<table border="1">
<tr><th></th><th>Young</th><th>Old</th><th>Perm</th><th>Metaspace</th><th>Total</th></tr>
<tr><td>Allocated</td><td><%= heap.getYoungGenSize() %></td><td><%= heap.getOldGenSize() %></td><td><%= heap.getPermGenSize() %></td><td><%= heap.getMetaSpaceSize() %></td><td><%= heap.getTotalSize() %></td></tr>
<tr><td>Peak</td><td><%= heap.getPeakYoungGenSize() %></td><td><%= heap.getPeakOldGenSize() %></td><td><%= heap.getPeakPermGenSize() %></td><td><%= heap.getPeakMetaSpaceSize() %></td><td><%= heap.getPeakTotalSize() %></td></tr>
</table>
<% } %>
<h2>Class histogram</h2>
<table border="1"><tr><th>Class</th><th>Percentage</th><th>Size</th><th>Objects</th></tr><%= HDSubHTMLBuilder.buildHeapHistogram(hdSub.getHeapClassHistogram()) %></table>
<h2>JVM arguments</h2>
<%= HDSubHTMLBuilder.buildJVMArguments(hdSub.getFlags()) %>
<h2>System properties</h2>
<table border="1"><%= HDSubHTMLBuilder.buildSystemProperties(hdSub.getSystemProperties()) %></table>
<% } %>
</body>
</html>
