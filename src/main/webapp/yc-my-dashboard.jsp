<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.List"%>
<%@ page import="com.renvalor.dao.UserOrgDAOFactory"%>
<%@ page import="com.renvalor.entity.Org"%>
<%@ page import="com.renvalor.entity.User"%>
<%@ page import="com.renvalor.yccloud.servlet.mydashboard.MyDashboardServlet"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- Dashboards that group the user's teams: listed by MyDashboardServlet, changed through yc-dashboard. --%>
<%
	User user = (User) session.getAttribute("user");
	if (user == null) {
		response.sendRedirect("yc-signin.jsp");
		return;
	}
	List<Org> teams = UserOrgDAOFactory.getUserOrgDAO().selectAllJoinedDataByUserId(user.getUserId());
%>
<!DOCTYPE html>
<html>
<head><title>My Dashboards</title></head>
<body>
<h1>My Dashboards</h1>
<%= MyDashboardServlet.buildDashboardTable(request) %>
<p id="message"></p>
<h2>New dashboard</h2>
<form id="create">
	<input type="hidden" name="type" value="create-dashboard">
	<input name="dashboardName" required placeholder="Dashboard name">
	<% for (Org team : teams) { %>
	<label><input type="checkbox" name="orgId" value="<%= team.getOrgId() %>"> <%= StringEscapeUtils.escapeHtml4(team.getOrgName()) %></label>
	<% } %>
	<button>Create</button>
</form>
<h2>Add a team to a dashboard</h2>
<form id="add">
	<select name="dashboardId" id="dashboards"></select>
	<select name="orgId"><% for (Org team : teams) { %><option value="<%= team.getOrgId() %>"><%= StringEscapeUtils.escapeHtml4(team.getOrgName()) %></option><% } %></select>
	<button>Add</button>
</form>
<h2>Remove a team from a dashboard</h2>
<form id="remove">
	<input type="hidden" name="type" value="delete-team-dashboard">
	<input name="dashboardId" required placeholder="Dashboard id"> <input name="orgId" required placeholder="Team id">
	<button>Remove</button>
</form>
<script>
function send(params) {
	return fetch('yc-dashboard', { method: 'POST', body: params }).then(function (r) { return r.json(); });
}
function done(d) {
	if (d.status) { location.reload(); } else { document.getElementById('message').textContent = d.message || 'Failed.'; }
}
send(new URLSearchParams({ type: 'selectDashboard' })).then(function (d) {
	(d.data || []).forEach(function (b) {
		var o = document.createElement('option');
		o.value = b.dashboardId;
		o.textContent = b.dashboardName;
		document.getElementById('dashboards').appendChild(o);
	});
});
document.getElementById('create').addEventListener('submit', function (e) { e.preventDefault(); send(new URLSearchParams(new FormData(this))).then(done); });
document.getElementById('remove').addEventListener('submit', function (e) { e.preventDefault(); send(new URLSearchParams(new FormData(this))).then(done); });
document.getElementById('add').addEventListener('submit', function (e) {
	e.preventDefault();
	send(new URLSearchParams({ type: 'add-team', jsonData: JSON.stringify([{ dashboardId: this.dashboardId.value, orgId: [this.orgId.value] }]) })).then(done);
});
</script>
</body>
</html>
