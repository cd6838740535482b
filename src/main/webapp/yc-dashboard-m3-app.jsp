<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.ycrash.report.M3LandingPageHTMLBuilder"%>
<%@ page import="org.apache.commons.text.StringEscapeUtils"%>
<%-- One M3 app's JVMs and metrics between two UTC times, as m3-app (M3DashboardAppServlet) answers them. --%>
<%
	String app = request.getParameter("app") == null ? "" : request.getParameter("app");
	String start = request.getParameter("startDate") == null ? M3LandingPageHTMLBuilder.getTimeStamp(60, Boolean.FALSE) : request.getParameter("startDate");
	String end = request.getParameter("endDate") == null ? M3LandingPageHTMLBuilder.getTimeStamp(0, Boolean.FALSE) : request.getParameter("endDate");
%>
<!DOCTYPE html>
<html>
<head><title>M3 app</title></head>
<body>
<h1>M3: <%= StringEscapeUtils.escapeHtml4(app) %></h1>
<form>
	<input type="hidden" name="app" value="<%= StringEscapeUtils.escapeHtml4(app) %>">
	From <input name="startDate" value="<%= StringEscapeUtils.escapeHtml4(start) %>"> to <input name="endDate" value="<%= StringEscapeUtils.escapeHtml4(end) %>">
	(yyyy-MM-ddTHH-mm-ss) <input name="searchValue" placeholder="Host or process id"> <button>Show</button>
</form>
<h2>Transactions</h2>
<table id="transactions" border="1"></table>
<h2>JVMs</h2>
<div id="metrics"></div>
<div id="rows"></div>
<script>
var params = { app: '<%= StringEscapeUtils.escapeEcmaScript(app) %>', startDate: '<%= StringEscapeUtils.escapeEcmaScript(start) %>',
	endDate: '<%= StringEscapeUtils.escapeEcmaScript(end) %>', timezone: 'UTC', searchValue: new URLSearchParams(location.search).get('searchValue') || '' };
function get(extra) {
	return fetch('m3-app?' + new URLSearchParams(Object.assign({}, params, extra))).then(function (r) { return r.json(); });
}
function m3Actions(jvm) {
	location.href = 'yc-m3-action-history.jsp?' + new URLSearchParams({ app: params.app, JVM: jvm, ts: params.startDate + 'to' + params.endDate, timezone: params.timezone });
}
function loadTable(page) {
	get({ sections: 'true', page: page, limit: 10, showLoader: 'true' }).then(function (d) {
		document.getElementById('metrics').innerHTML = d.metricsTable || '<p>No Metrics Found</p>';
		document.getElementById('rows').innerHTML = '';
		(d.jvmId ? d.jvmId.split('@') : []).forEach(function (jvm) {
			get({ JVM: jvm }).then(function (r) {
				if (r.tableRow) { document.getElementById('rows').insertAdjacentHTML('beforeend', r.tableRow); }
			});
		});
	});
}
var page = 1;
function loadPrevPage() { loadTable(--page); }
function loadNextPage() { loadTable(++page); }
get({ tpChart: 'true' }).then(function (d) {
	document.getElementById('transactions').innerHTML = d.tnxSliderTable || '';
});
loadTable(page);
</script>
</body>
</html>
