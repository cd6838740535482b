<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>M3</title></head>
<body>
<h1>M3 monitoring</h1>
<div id="widgets"></div>
<script>
function openM3AppPage(app) { location.href = 'yc-dashboard-m3-app.jsp?app=' + encodeURIComponent(app); }
var tz = btoa(Intl.DateTimeFormat().resolvedOptions().timeZone);
fetch('m3-dashboard?sections=true&timezoneID=' + encodeURIComponent(tz)).then(function (r) { return r.json(); })
	.then(function (d) { document.getElementById('widgets').innerHTML = d.widgets || '<p>No monitored apps in the last 72 hours.</p>'; });
</script>
</body>
</html>
