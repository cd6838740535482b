<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Delete incidents</title></head>
<body>
<h1>Delete incidents</h1>
<h2>Automatically</h2>
<form id="auto">
	<select name="incidentRetentionPeriodInDays">
		<option value="0">None</option><option value="7">1 week</option><option value="30">1 month</option>
		<option value="90">3 months</option><option value="180">6 months</option><option value="365">1 year</option>
	</select>
	<button>Save</button>
</form>
<h2>Now</h2>
<form id="manual">
	<input type="date" name="startDate"> <input type="date" name="endDate">
	<button>List incidents</button>
</form>
<div id="incidents"></div>
<button id="btn-manual-delete">Delete selected</button>
<p id="message"></p>
<script>
function post(url, form) {
	fetch(url, { method: 'POST', body: new URLSearchParams(new FormData(form)) })
		.then(function (r) { return r.text(); })
		.then(function (t) { document.getElementById('message').textContent = t; });
}
document.getElementById('auto').addEventListener('submit', function (e) { e.preventDefault(); post('auto-delete-incidents', this); });
document.getElementById('manual').addEventListener('submit', function (e) {
	e.preventDefault();
	var params = new URLSearchParams(new FormData(this));
	params.set('operation', 'createTable');
	fetch('yc-delete-report', { method: 'POST', body: params }).then(function (r) { return r.json(); })
		.then(function (d) { document.getElementById('incidents').innerHTML = d.incidentTable || ''; });
});
document.getElementById('btn-manual-delete').addEventListener('click', function () {
	var dirs = Array.prototype.map.call(document.querySelectorAll('input[name=deleteIncident]:checked'), function (c) { return c.value; });
	fetch('yc-delete-report', { method: 'POST', body: new URLSearchParams({ operation: 'delete', selectedDir: dirs.join(',') }) })
		.then(function (r) { return r.json(); })
		.then(function (d) { document.getElementById('message').textContent = d.result; });
});
</script>
</body>
</html>
