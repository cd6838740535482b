<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Recent incidents</title></head>
<body>
<h1>Recent incidents</h1>
<form id="search">
	<input name="appName" placeholder="Search (app, host, tags)">
	<input type="date" name="startDate"> <input type="date" name="endDate">
	<button>Search</button>
	<a id="export" href="yc-recent-export-summary">Export</a>
</form>
<p><span id="count">-</span> incidents</p>
<div id="incidents"></div>
<script>
function load(form) {
	var params = new URLSearchParams(new FormData(form));
	document.getElementById('export').href = 'yc-recent-export-summary?' + params;
	fetch('incidents-search?' + params).then(function (r) { return r.json(); }).then(function (d) {
		document.getElementById('count').textContent = d.totalIncidentsCount;
		document.getElementById('incidents').innerHTML = d.incidentPanels || d.error || '';
	});
}
document.getElementById('search').addEventListener('submit', function (e) { e.preventDefault(); load(this); });
load(document.getElementById('search'));
</script>
</body>
</html>
