<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.util.APIKeyBuilder"%>
<%@ page import="com.renvalor.ycrash.ui.helptext.HelpTextUploadIncident"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- Upload an incident: a bundle (bundle-upload), a heap dump (yc-hd-upload), or a capture on a remote agent
     (remote-capture). The forms carry the user's API key and the session's CSRF token as those servlets read them;
     yc-hd-upload takes the form's last part as the dump, so the file comes last. --%>
<%
	String apiKey = StringEscapeUtils.escapeHtml4(String.valueOf(APIKeyBuilder.getUserNoKey(request)));
	String csrf = StringEscapeUtils.escapeHtml4(session.getId());
%>
<!DOCTYPE html>
<html>
<head><title>Upload Incident</title></head>
<body>
<h1>Upload Incident</h1>
<p><%= HelpTextUploadIncident.UPLOAD_INCIDENT.getHelpText() %></p>
<p id="message"></p>

<h2><%= HelpTextUploadIncident.BUNLDE_UPLOAD.getHelpText() %></h2>
<form id="bundle" enctype="multipart/form-data">
	<input type="file" name="bundleFile" required> <input name="tags" placeholder="Tags">
	<input type="hidden" name="apiKey" value="<%= apiKey %>"><input type="hidden" name="yc-csrf-token" value="<%= csrf %>">
	<button>Upload</button>
</form>

<h2>Upload a heap dump</h2>
<form method="post" action="yc-hd-upload" enctype="multipart/form-data">
	<input type="hidden" name="apiKey" value="<%= apiKey %>"><input type="hidden" name="isWebUpload" value="true">
	<input type="file" name="file" required>
	<button>Upload</button>
</form>

<h2><%= HelpTextUploadIncident.REMOTE_CAPTURE.getHelpText() %></h2>
<form id="remote">
	<select name="protocol"><option>https</option><option>http</option></select>
	<input name="host" required placeholder="Host"> <input name="port" required placeholder="Port"> <input name="token" placeholder="Token">
	<button>Capture</button>
</form>
<script>
function show(d) {
	var m = document.getElementById('message');
	m.textContent = d.message || '';
	if (d.status && d.results) {
		var a = document.createElement('a');
		a.href = d.results;
		a.textContent = ' Incident report';
		m.appendChild(a);
	}
}
document.getElementById('bundle').addEventListener('submit', function (e) {
	e.preventDefault();
	var now = new Date(), pad = function (n) { return ('0' + n).slice(-2); };
	var query = new URLSearchParams({ isWebUpload: 'true', timezoneId: btoa(Intl.DateTimeFormat().resolvedOptions().timeZone),
		ts: now.getFullYear() + '-' + pad(now.getMonth() + 1) + '-' + pad(now.getDate()) + 'T' + pad(now.getHours()) + '-' + pad(now.getMinutes()) + '-' + pad(now.getSeconds()) });
	fetch('bundle-upload?' + query, { method: 'POST', body: new FormData(this) }).then(function (r) { return r.json(); }).then(show);
});
document.getElementById('remote').addEventListener('submit', function (e) {
	e.preventDefault();
	fetch('remote-capture', { method: 'POST', body: new URLSearchParams(new FormData(this)) }).then(function (r) { return r.json(); }).then(show);
});
</script>
</body>
</html>
