<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%
	// Heap dump troubleshooting report: each section is the JSON HDGetReportDataServlet answers at its sub-path,
	// for the dump this query names (p=..., or the incident's ou/de/app/ts with isWCReport=true).
	String query = request.getQueryString() == null ? "" : request.getQueryString();
%>
<!DOCTYPE html>
<html>
<head><title>Heap Dump Report</title></head>
<body>
<h1>Heap Dump Report</h1>
<p id="filename"></p>
<div id="problem"></div>
<ul id="sections"></ul>
<h2 id="title"></h2>
<div id="section"></div>
<script>
var query = '<%= StringEscapeUtils.escapeEcmaScript(query) %>';
var sections = [['overview', 'Overview'], ['leak-suspect', 'Leak suspects'], ['histogram', 'Histogram'],
	['dominator-tree', 'Largest objects'], ['top-consumer', 'Top consumers'], ['gc-root', 'GC roots'],
	['threads', 'Threads'], ['d-class', 'Duplicate classes'], ['classloader', 'Class loaders'],
	['direct-byte-buffer', 'Direct byte buffers'], ['unreachable-object', 'Unreachable objects'],
	['system-properties', 'System properties'], ['heap-statistics', 'Heap statistics'], ['d-string', 'Duplicate strings'],
	['d-object', 'Duplicate objects'], ['i-collection', 'Inefficient collections'], ['boxed-number', 'Boxed numbers'],
	['finalization', 'Objects waiting for finalization']];
function get(path) {
	return fetch(path + '?' + query, { method: 'POST', headers: { 'Content-Type': 'application/json' },
		body: JSON.stringify({ draw: 1, pageNumber: 0, pageSize: 25 }) }).then(function (r) { return r.json(); });
}
function esc(v) {
	return String(v).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}
function render(d) {
	if (d.status === false || d.error) { return '<p>' + esc(d.error || 'No data.') + '</p>'; }
	var rows = Array.isArray(d.data) ? d.data : [d.data];
	if (!rows.length || typeof rows[0] !== 'object' || rows[0] === null) { return '<pre>' + esc(JSON.stringify(d.data, null, 1)) + '</pre>'; }
	var keys = Object.keys(rows[0]), html = '<table border="1"><tr>';
	keys.forEach(function (k) { html += '<th>' + esc(k) + '</th>'; });
	rows.forEach(function (row) {
		html += '</tr><tr>';
		keys.forEach(function (k) { var v = row[k]; html += '<td>' + esc(v !== null && typeof v === 'object' ? JSON.stringify(v) : v) + '</td>'; });
	});
	return html + '</tr></table>';
}
get('filename').then(function (d) { document.getElementById('filename').innerHTML = render(d); });
get('problem').then(function (d) { document.getElementById('problem').innerHTML = render(d); });
sections.forEach(function (s) {
	var a = document.createElement('a');
	a.href = '#';
	a.textContent = s[1];
	a.onclick = function () {
		document.getElementById('title').textContent = s[1];
		document.getElementById('section').textContent = 'Loading...';
		get(s[0]).then(function (d) { document.getElementById('section').innerHTML = render(d); });
		return false;
	};
	document.getElementById('sections').appendChild(document.createElement('li')).appendChild(a);
});
</script>
</body>
</html>
