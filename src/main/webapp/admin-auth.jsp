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
document.getElementById('auth').addEventListener('submit', function (e) {
	e.preventDefault();
	fetch('admin-password-validate', { method: 'POST', body: new URLSearchParams(new FormData(this)) })
		.then(function (r) { return r.json(); }).then(function (d) {
			if (d.status) { window.location = '<%= org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(redirectUrl == null ? "yc-dashboard-calendar.jsp" : redirectUrl) %>'; }
			else { document.getElementById('message').textContent = d.message; }
		});
});
</script>
</body>
</html>
