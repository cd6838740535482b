<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- The actions taken on one M3 JVM (app, JVM "host-pid", ts "start" + "to" + "end") and its metrics, as m3-history
     (M3ActionsServlet) answers them. --%>
<%
	String query = request.getQueryString() == null ? "" : request.getQueryString();
	String jvm = request.getParameter("JVM") == null ? "" : request.getParameter("JVM");
%>
<!DOCTYPE html>
<html>
<head><title>M3 actions</title></head>
<body>
<h1>Actions: <%= StringEscapeUtils.escapeHtml4(jvm) %></h1>
<p id="message"></p>
<ul id="actions"></ul>
<h2>Metrics</h2>
<table id="metrics" border="1"></table>
<script>
fetch('m3-history?<%= StringEscapeUtils.escapeEcmaScript(query) %>').then(function (r) { return r.json(); }).then(function (d) {
	document.getElementById('message').textContent = d.message || '';
	(d.results || []).forEach(function (a) {
		var li = document.createElement('li');
		li.innerHTML = a.content || '';
		li.insertBefore(document.createTextNode((a.date || '') + ' '), li.firstChild);
		li.appendChild(document.createTextNode(' ' + (a.discardRuleMessage || '')));
		document.getElementById('actions').appendChild(li);
	});
	var table = document.getElementById('metrics');
	[['GC throughput', 'throughputJSON'], ['GC pause time', 'pauseTimeJSON'], ['Object creation rate (' + d.ocrUnits + ')', 'ocrJSON'],
	 ['Threads', 'tdJSON'], ['CPU', 'cpuJSON'], ['Memory (' + d.memUnits + ')', 'memoryJSON'], ['Response time', 'rtJSON']]
		.forEach(function (m) {
			if (!d[m[1]]) { return; }
			var row = table.insertRow();
			row.insertCell().textContent = m[0];
			row.insertCell().textContent = d[m[1]].replace(/<[^>]*>/g, '').replace(/^var \w+=/, '');
		});
});
</script>
</body>
</html>
