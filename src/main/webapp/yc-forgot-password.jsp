<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Forgot password: forgot-password (ForgotPasswordServlet) mails a reset link to the account's address; the captcha is the
     reCAPTCHA answer (site key -DcaptchaSiteKey) that the servlet verifies. Its JSON answer's message is shown. --%>
<!DOCTYPE html>
<html>
<head><title>Forgot password</title>
<script src="https://www.google.com/recaptcha/api.js" async defer></script>
</head>
<body>
<h1>Forgot password</h1>
<form id="forgot" action="forgot-password" method="post">
<p><label>Email <input type="email" name="emailid" required></label></p>
<div class="g-recaptcha" data-sitekey="<%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(System.getProperty("captchaSiteKey", "")) %>"></div>
<input type="hidden" name="captcha">
<p><button type="submit">Send reset link</button></p>
</form>
<p id="message"></p>
<p><a href="yc-signin.jsp">Sign in</a></p>
<script>
document.getElementById('forgot').addEventListener('submit', function (e) {
	e.preventDefault();
	this.captcha.value = window.grecaptcha ? grecaptcha.getResponse() : '';
	fetch('forgot-password', { method: 'POST', body: new URLSearchParams(new FormData(this)) }).then(function (r) { return r.json(); }).then(function (d) {
		document.getElementById('message').textContent = (d.message || '').replace(/<[^>]*>/g, '');
	});
});
</script>
</body>
</html>
