<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.List"%>
<%@ page import="com.renvalor.dao.UserOrgDAOFactory"%>
<%@ page import="com.renvalor.entity.Org"%>
<%@ page import="com.renvalor.entity.User"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- The user's teams: created, renamed, deleted and switched to through yc-team (YCCloudTeamServlet). --%>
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
<head><title>My Teams</title></head>
<body>
<h1>My Teams</h1>
<table border="1"><tr><th>Team</th><th></th></tr>
<% for (Org team : teams) { String name = StringEscapeUtils.escapeHtml4(team.getOrgName()); %>
<tr><td><%= name %></td><td>
	<button onclick="send({ type: 'switchCalenderDashboard', orgId: '<%= team.getOrgId() %>' })">Open its dashboard</button>
	<button onclick="send({ type: 'delete-team', orgName: this.getAttribute('data-name') })" data-name="<%= name %>">Delete</button>
</td></tr>
<% } %>
</table>
<p id="message"></p>
<h2>New team</h2>
<form id="create"><input name="name" required placeholder="Team name"> <button>Create</button></form>
<h2>Rename the current team</h2>
<form id="rename"><input name="name" required placeholder="Team name"> <button>Rename</button></form>
<script>
function send(params) {
	fetch('yc-team', { method: 'POST', body: new URLSearchParams(params) }).then(function (r) { return r.json(); })
		.then(function (d) { if (d.status) { location.reload(); } else { document.getElementById('message').textContent = d.message || 'Failed.'; } });
}
document.getElementById('create').addEventListener('submit', function (e) { e.preventDefault(); send({ type: 'create-team', name: this.name.value }); });
document.getElementById('rename').addEventListener('submit', function (e) { e.preventDefault(); send({ type: 'editTeamName', name: this.name.value }); });
</script>
</body>
</html>
