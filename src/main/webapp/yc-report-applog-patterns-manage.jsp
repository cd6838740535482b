<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="org.apache.commons.text.StringEscapeUtils" %>
<%-- The org's own log patterns: listed, added, changed and deleted through applog-my-pattern-dao;
     their matches in this log come from applog-my-pattern. --%>
<%
	String fileName = request.getParameter("fileName") == null ? "" : request.getParameter("fileName");
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Manage log patterns</title></head>
<body>
<h1>Manage log patterns</h1>
<table id="patterns" border="1"><tr><th>Pattern</th><th></th></tr></table>
<p id="message"></p>
<form id="add"><input name="pattern" required placeholder="Pattern"> <button>Add</button></form>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>
function dao(params) {
	return fetch(ctx + '/applog-my-pattern-dao', { method: 'POST', body: new URLSearchParams(params) }).then(function (r) { return r.json(); });
}
function done(res) {
	document.getElementById('message').textContent = res.status ? '' : (res.message || 'Failed.');
	load();
}
function load() {
	dao({ type: 'read' }).then(function (res) {
		var table = document.getElementById('patterns');
		while (table.rows.length > 1) { table.deleteRow(1); }
		(res.status ? JSON.parse(res.message) : []).forEach(function (p) {
			var row = table.insertRow(), input = document.createElement('input'), save = document.createElement('button'),
				del = document.createElement('button');
			input.value = p.pattern;
			save.textContent = 'Save';
			save.onclick = function () { dao({ type: 'update', pattern: p.pattern, newPattern: input.value }).then(done); };
			del.textContent = 'Delete';
			del.onclick = function () { dao({ type: 'delete', pattern: p.pattern }).then(done); };
			row.insertCell().appendChild(input);
			var cell = row.insertCell();
			cell.appendChild(save);
			cell.appendChild(del);
		});
	});
}
document.getElementById('add').addEventListener('submit', function (e) {
	e.preventDefault();
	dao({ type: 'insert', pattern: this.pattern.value }).then(done);
});
load();
report([['Pattern matches', '/applog-my-pattern?appLogFile=' + encodeURIComponent('<%= StringEscapeUtils.escapeEcmaScript(fileName) %>')]]);
</script>
</body>
</html>
