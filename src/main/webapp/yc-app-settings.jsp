<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.google.gson.Gson"%>
<%@ page import="com.renvalor.entity.Org"%>
<%@ page import="com.renvalor.util.CloudUtil"%>
<%@ page import="com.renvalor.dao.YCThresholdDAO"%>
<%@ page import="com.renvalor.yccloud.dao.YCAppSettingsDAO"%>
<%@ page import="com.renvalor.yccloud.dao.YCDiscardSettingsDAO"%>
<%@ page import="com.renvalor.yccloud.dao.YcLogErrorSettingsDAO"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- The org's settings: each form posts the fields its servlet reads (app-settings, threshold, discard-settings,
     log-error-settings); the stored values are shown as the DAOs give them. --%>
<%!
	static String json(java.util.concurrent.Callable<Object> read) {
		try {
			return StringEscapeUtils.escapeHtml4(new Gson().toJson(read.call()));
		} catch (Exception e) {
			return "";
		}
	}
%>
<%
	Org org = CloudUtil.getOrg(request);
	if (org == null) {
		response.sendRedirect("yc-signin.jsp");
		return;
	}
	int orgId = org.getOrgId();
%>
<!DOCTYPE html>
<html>
<head><title>Settings</title></head>
<body>
<h1>Settings</h1>
<p id="message"></p>

<h2 id="AppSettings">App settings</h2>
<pre><%= json(() -> new YCAppSettingsDAO().selectByOrgId(orgId)) %></pre>
<form data-url="app-settings">
	<label><input type="checkbox" name="maskStatus" value="true"> Mask heap data</label> <input name="maskText" placeholder="Mask text"><br>
	<label><input type="checkbox" name="headlineStatus" value="true"> Headline</label> <input name="headlineText" placeholder="Headline text"><br>
	<label><input type="checkbox" name="deleteStatus" value="true"> Users may delete reports:</label>
	<label><input type="checkbox" name="deleteAdmin" value="true"> admins</label>
	<label><input type="checkbox" name="deleteMember" value="true"> members</label><br>
	<label><input type="checkbox" name="parallelProcessing" value="true"> Parallel processing</label><br>
	<label><input type="checkbox" name="onlyTroubleshootReport" value="true"> Only troubleshooting heap report</label>
	<label><input type="checkbox" name="onlyPerformanceReport" value="true"> Only performance heap report</label><br>
	<label><input type="checkbox" name="macroMetrics" value="true"> Macro metrics</label><br>
	<button>Save</button>
</form>

<h2 id="Threshold">Thresholds</h2>
<pre><%= json(() -> YCThresholdDAO.select(orgId)) %></pre>
<form data-url="threshold">
	<select name="type"><option value="GLOBAL">All apps</option><option value="appSetting">New app</option><option value="updatethresholdvalues">Change app</option></select>
	<input name="appName" placeholder="App name"><br>
	GC max pause time <input name="gcMaxPauseTime"> GC throughput <input name="gcthroughput"><br>
	Memory <input name="memory"> CPU <input name="cpu"> Thread CPU <input name="threadcpu"> Socket read threads <input name="socketRead"><br>
	<button>Save</button>
</form>
<form data-url="threshold">
	<input type="hidden" name="type" value="deleteSelectedApps">
	<input name="selected_Apps" placeholder="App names, comma separated"> <button>Delete apps' thresholds</button>
</form>
<form data-url="threshold">
	<input type="hidden" name="type" value="deleteAllApps"> <button>Delete all apps' thresholds</button>
</form>

<h2 id="Discard">Discard settings</h2>
<pre><%= json(() -> YCDiscardSettingsDAO.selectAll(orgId)) %></pre>
<form data-url="discard-settings">
	<select name="type"><option value="insertGlobal">All apps</option><option value="insertApp">App</option><option value="update">Change</option><option value="delete">Delete</option></select>
	<input name="appname" placeholder="App name"> <input name="matchPatterns" placeholder="Match pattern">
	<input name="matchCriteria" placeholder="Match criteria"> <input name="updateMatchPattern" placeholder="New match pattern (change)">
	<button>Save</button>
</form>

<h2 id="LogError">Log error settings</h2>
<pre><%= json(() -> YcLogErrorSettingsDAO.selectAll(orgId)) %></pre>
<form data-url="log-error-settings">
	<select name="type"><option value="insertGlobal">All apps</option><option value="insertApp">App</option><option value="update">Change</option><option value="delete">Delete</option></select>
	<input name="appname" placeholder="App name"> <input name="matchPatterns" placeholder="Match pattern">
	<input name="matchCriteria" placeholder="Match criteria"> <input name="updateMatchPattern" placeholder="New match pattern (change)">
	<input name="timeWindow" placeholder="Time window"> <input name="count" placeholder="Count">
	<button>Save</button>
</form>
<script>
document.querySelectorAll('form[data-url]').forEach(function (form) {
	form.addEventListener('submit', function (e) {
		e.preventDefault();
		fetch(form.getAttribute('data-url'), { method: 'POST', body: new URLSearchParams(new FormData(form)) })
			.then(function (r) { return r.json(); })
			.then(function (d) { document.getElementById('message').textContent = d.message || (d.status ? 'Saved.' : 'Failed.'); });
	});
});
</script>
</body>
</html>
