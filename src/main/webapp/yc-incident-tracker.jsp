<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- The month's analysis counts by data type, as dashboard-incident-tracker (DashboardCalendarIncidentTrackerServlet) counts them. --%>
<!DOCTYPE html>
<html>
<head><title>Incident tracker</title></head>
<body>
<h1>Incident tracker</h1>
<form id="month"><input type="month" name="month"> <button>Show</button></form>
<p id="alert"></p>
<table border="1" id="counts"></table>
<script>
function load(year, month) {
	fetch('dashboard-incident-tracker?year=' + year + '&month=' + month).then(function (r) { return r.json(); }).then(function (d) {
		var table = document.getElementById('counts');
		table.innerHTML = '';
		[['Application analyses (JC)', 'JC'], ['Device data analyses (DC)', 'DC'], ['GC logs', 'GC'], ['Thread dumps', 'TD'], ['Heap dumps', 'HD'], ['Application logs', 'AL']]
			.forEach(function (c) {
				var row = table.insertRow();
				row.insertCell().textContent = c[0];
				row.insertCell().textContent = d[c[1]] == null ? '' : d[c[1]];
			});
		document.getElementById('alert').innerHTML = d.showFlashMsg ? d.alertMessage : '';
	});
}
document.getElementById('month').addEventListener('submit', function (e) {
	e.preventDefault();
	var v = this.month.value.split('-');
	load(v[0], parseInt(v[1], 10));
});
var now = new Date();
load(now.getFullYear(), now.getMonth() + 1);
</script>
</body>
</html>
