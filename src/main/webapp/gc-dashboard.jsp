<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.common.dashboard.DashboardBuilder, com.renvalor.util.App"%>
<% com.renvalor.entity.User user = (com.renvalor.entity.User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><title>Dashboard</title></head>
<body>
<h1>Dashboard</h1>
<% if (user == null) { %>
<p>Please sign in.</p>
<% } else { %>
<p>Signed in as <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(user.getEmail())) %></p>
<p>API key: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(DashboardBuilder.getAPIKey(request)) %></p>
<table>
<tr><th>Web uploads this month</th><td><%= DashboardBuilder.getWebUsageCount(request, App.GC_EASY) %></td></tr>
<tr><th>API uploads this month</th><td><%= DashboardBuilder.getApiUsageCount(request, App.GC_EASY) %></td></tr>
<tr><th>Upload limit</th><td><%= DashboardBuilder.getUploadLimit(request, App.GC_EASY) %></td></tr>
</table>
<% for (String type : new String[] {"WEB", "API"}) { String lower = type.toLowerCase(); %>
<h2><%= "WEB".equals(type) ? "Web uploads" : "API uploads" %></h2>
<p><input type="search" id="search-<%= type %>" placeholder="Search" oninput="loadReports('<%= type %>', 0)">
<button id="btn-delete-multiple-<%= lower %>" disabled onclick="deleteReports('<%= type %>')">Delete selected</button>
<button onclick="loadReports('<%= type %>', -1)">Previous</button> <button onclick="loadReports('<%= type %>', 1)">Next</button>
<span id="count-<%= type %>"></span></p>
<table id="reports-<%= type %>" border="1">
<thead><tr><th></th><th data-column="1">Date</th><th data-column="2">Origin</th><th data-column="3">File</th><th data-column="4">Throughput</th>
<th data-column="5">Avg pause</th><th data-column="6">Max pause</th><th data-column="7">Status</th><th data-column="8">Tags</th><th></th></tr></thead>
<tbody></tbody>
</table>
<% } %>
<script>
var historyURL = 'gc-report-history', app = 'GC_EASY', pageSize = 25;
var columns = ['', 'uploaded_date', 'origin', 'o_file_name', 'throughput', 'avg_pause_time', 'max_pause_time', 'status', 'tags', ''];
var fields = ['checkBox', 'date', 'origin', 'fileName', 'throughput', 'avgPauseTime', 'maxPauseTime', 'status', 'tags', 'deleteBttn'];
var tables = {WEB: {start: 0, column: 1, dir: 'desc'}, API: {start: 0, column: 1, dir: 'desc'}};
function loadReports(type, step) {
	var t = tables[type];
	t.start = step == 0 ? 0 : Math.max(0, t.start + step * pageSize);
	var body = {reportType: type, search: {value: document.getElementById('search-' + type).value}, orders: [{column: t.column, dir: t.dir}],
		columns: columns.map(function (name) { return {name: name}; }), start: t.start, length: pageSize};
	call(historyURL, 'application/json', JSON.stringify(body)).then(function (answer) {
			document.getElementById('count-' + type).textContent = answer.status ? answer.recordsFiltered + ' of ' + answer.recordsTotal : answer.error;
			document.querySelector('#reports-' + type + ' tbody').innerHTML = (answer.data || []).map(function (row) {
				return '<tr id="' + row.DT_RowId + '">' + fields.map(function (f) { return '<td>' + (row[f] == null ? '' : row[f]) + '</td>'; }).join('') + '</tr>';
			}).join('');
			updateCheckbox(type);
		});
}
// isXMLHttpRequest: without a signed-in user the session filter answers the text "error.jsp"
function call(url, contentType, body) {
	return fetch(url + '?isXMLHttpRequest=true', {method: 'POST', headers: {'Content-Type': contentType}, body: body})
		.then(function (r) { return r.text(); }).then(function (text) {
			if (text == 'error.jsp') { location = text; }
			return JSON.parse(text);
		});
}
function send(url, params, type) {
	call(url, 'application/x-www-form-urlencoded', params + '&app=' + app)
		.then(function (answer) { if (!answer.status) { alert(answer.message); } loadReports(type, 0); });
}
function deleteSingleReport(id, type) {
	if (confirm('Delete this report?')) { send('deletereport', 'id=' + id, type); }
	return false;
}
function deleteReports(type) {
	var ids = Array.prototype.map.call(document.querySelectorAll('#reports-' + type + ' input[type=checkbox]:checked'), function (box) { return 'id=' + box.value; });
	if (ids.length && confirm('Delete ' + ids.length + ' report(s)?')) { send('deletereport', ids.join('&'), type); }
}
function saveTags(id, tags, type) {
	if (tags != null) { send('report-tags', 'id=' + id + '&tags=' + encodeURIComponent(tags), type); }
	return false;
}
function addTag(id, type) { return saveTags(id, prompt('Tags (comma separated)', ''), type); }
function editTag(id, tags, type) { return saveTags(id, prompt('Tags (comma separated)', tags), type); }
function updateCheckbox(type) {
	document.getElementById('btn-delete-multiple-' + type.toLowerCase()).disabled = !document.querySelector('#reports-' + type + ' input[type=checkbox]:checked');
}
function webUpdateCheckbox() { updateCheckbox('WEB'); }
function apiUpdateCheckbox() { updateCheckbox('API'); }
document.querySelectorAll('th[data-column]').forEach(function (th) {
	th.onclick = function () {
		var type = th.closest('table').id.substring('reports-'.length), t = tables[type], column = +th.getAttribute('data-column');
		t.dir = t.column == column && t.dir == 'asc' ? 'desc' : 'asc';
		t.column = column;
		loadReports(type, 0);
	};
});
loadReports('WEB', 0);
loadReports('API', 0);
</script>
<ul>
<li><a href="gc-index.jsp">Upload</a></li>
<li><a href="gc-my-profile.jsp">My profile</a></li>
<li><a href="logout">Sign out</a></li>
</ul>
<% } %>
</body>
</html>
