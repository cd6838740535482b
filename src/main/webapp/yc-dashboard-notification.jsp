<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Notifications</title></head>
<body>
<h1>Notifications</h1>
<table id="rules"><tr><th>App</th><th>Host</th><th>Tags</th><th>Channels</th><th>Active</th><th></th></tr></table>
<h2>New notification</h2>
<form id="rule">
	<input name="app" placeholder="App"> <input name="host" placeholder="Host"> <input name="tags" placeholder="Tags">
	<select name="channelType"><option>WEBHOOK</option><option>EMAIL</option><option>SLACK</option><option>MS_TEAM</option><option>GOOGLE_CHAT</option></select>
	<input name="target" placeholder="URL or email address">
	<button>Save</button>
</form>
<script>
function send(body) {
	return fetch('notification', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) })
		.then(function () { load(); });
}
function load() {
	fetch('dashboard-notification').then(function (r) { return r.json(); }).then(function (d) {
		var table = document.getElementById('rules');
		while (table.rows.length > 1) { table.deleteRow(1); }
		(d.notifications || []).forEach(function (n) {
			var row = table.insertRow();
			[n.filterCriteria.app, n.filterCriteria.host, n.filterCriteria.tags,
			 n.channels.map(function (c) { return c.channelType + ' ' + (c.endPoint || c.emailAddress || ''); }).join(', '), n.status]
				.forEach(function (v) { row.insertCell().textContent = v == null ? '' : v; });
			var del = document.createElement('button');
			del.textContent = 'Delete';
			del.onclick = function () { send({ id: n.id, operation: 'DELETE' }); };
			row.insertCell().appendChild(del);
		});
	});
}
document.getElementById('rule').addEventListener('submit', function (e) {
	e.preventDefault();
	var f = this, email = f.channelType.value === 'EMAIL';
	send({ operation: 'CREATE', status: 'true',
		filterCriteria: { app: f.app.value, host: f.host.value, tags: f.tags.value },
		channels: [{ channelType: f.channelType.value, endPoint: email ? '' : f.target.value, emailAddress: email ? f.target.value : '' }] });
});
load();
</script>
</body>
</html>
