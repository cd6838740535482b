<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%
	String redirectUrl = request.getParameter("redirectUrl");
%>
<!DOCTYPE html>
<html>
<head><title>Admin password</title></head>
<body>
<h1>Admin password</h1>
<form id="auth">
	<input type="password" name="password" placeholder="Admin password">
	<button>Continue</button>
</form>
<p id="message"></p>
<script>
var target = '<%= org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(redirectUrl == null ? "yc-dashboard-calendar.jsp" : redirectUrl) %>';
document.getElementById('auth').addEventListener('submit', function (e) {
	e.preventDefault();
	var password = this.password.value;
	fetch('admin-password-validate', { method: 'POST', body: new URLSearchParams({ password: password }) })
		.then(function (r) { return r.json(); }).then(function (d) {
			if (d.status) {
				// the admin access filter takes the password once and keeps it in the session
				window.location = target + (target.indexOf('?') < 0 ? '?' : '&') + 'adminPassword=' + encodeURIComponent(password);
			} else {
				document.getElementById('message').textContent = d.message;
			}
		});
});
</script>
</body>
</html>
