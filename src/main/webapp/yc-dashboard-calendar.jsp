<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Incidents calendar</title></head>
<body>
<h1>Incidents calendar</h1>
<form id="search"><input name="searchString" placeholder="Search incidents"><button>Search</button></form>
<div id="calendar"></div>
<script>
function load(extra) {
	var now = new Date();
	var params = 'page=calendar&dataType=calendar&year=' + now.getFullYear() + '&month=' + (now.getMonth() + 1)
		+ '&timezone=' + encodeURIComponent(Intl.DateTimeFormat().resolvedOptions().timeZone) + (extra || '');
	fetch('dashboard-calendar?' + params).then(function (r) { return r.json(); }).then(function (d) {
		var html = '';
		for (var key in d) {
			if (typeof d[key] === 'string' && d[key].indexOf('<') >= 0) { html += d[key]; }
		}
		document.getElementById('calendar').innerHTML = html || '<p>No incidents.</p>';
	});
}
document.getElementById('search').addEventListener('submit', function (e) {
	e.preventDefault();
	load('&searchString=' + encodeURIComponent(this.searchString.value));
});
load();
</script>
</body>
</html>
