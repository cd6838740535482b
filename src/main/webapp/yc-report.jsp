<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.report.ReportURL"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%
	// Incident report: the issue summary comes from rca-builder; each data type has its own page.
	String query = request.getQueryString() == null ? "" : request.getQueryString();
	String q = StringEscapeUtils.escapeHtml4(query);
%>
<!DOCTYPE html>
<html>
<head><title>Incident Report</title></head>
<body>
<h1>Incident Report</h1>
<p id="incident"></p>
<h2>Application issues (<span id="appIssuesCount">-</span>)</h2>
<ul id="appIssues"></ul>
<h2>Device issues (<span id="deviceIssuesCount">-</span>)</h2>
<ul id="deviceIssues"></ul>
<h2>Data</h2>
<ul>
	<li><a href="<%= ReportURL.gc.getUrlPrefix() + q %>">GC</a></li>
	<li><a href="<%= ReportURL.threadDump.getUrlPrefix() + q %>">Thread dumps</a></li>
	<li><a href="<%= ReportURL.heapDump.getUrlPrefix() + q %>">Heap dump</a></li>
	<li><a href="<%= ReportURL.top.getUrlPrefix() + q %>">Processes (top)</a></li>
	<li><a href="<%= ReportURL.disk.getUrlPrefix() + q %>">Disk (df)</a></li>
	<li><a href="<%= ReportURL.netStat.getUrlPrefix() + q %>">Network (netstat, ping)</a></li>
	<li><a href="<%= ReportURL.vmStat.getUrlPrefix() + q %>">Resources (vmstat)</a></li>
	<li><a href="<%= ReportURL.kernel.getUrlPrefix() + q %>">Kernel (dmesg)</a></li>
</ul>
<script>
fetch('rca-builder?<%= StringEscapeUtils.escapeEcmaScript(query) %>').then(function (r) { return r.json(); }).then(function (d) {
	document.getElementById('incident').textContent = d.appname + ' on ' + d.devicename + ', ' + d.analysisTime;
	document.getElementById('appIssues').innerHTML = d.appIssues;
	document.getElementById('deviceIssues').innerHTML = d.deviceIssues;
	document.getElementById('appIssuesCount').textContent = d.appIssuesCount;
	document.getElementById('deviceIssuesCount').textContent = d.deviceIssuesCount;
});
</script>
</body>
</html>
