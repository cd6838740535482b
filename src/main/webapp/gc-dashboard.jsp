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
<% // the saved-report tables: {title, row field, sort column} of each column, the table's URL and app
   String[][] historyColumns = {{"", "checkBox", ""}, {"Date", "date", "uploaded_date"}, {"Origin", "origin", "origin"},
       {"File", "fileName", "o_file_name"}, {"Throughput", "throughput", "throughput"}, {"Avg pause", "avgPauseTime", "avg_pause_time"},
       {"Max pause", "maxPauseTime", "max_pause_time"}, {"Status", "status", "status"}, {"Tags", "tags", "tags"}, {"", "deleteBttn", ""}};
   String historyURL = "gc-report-history", historyApp = "GC_EASY"; %>
<%@ include file="/WEB-INF/report-history.jspf" %>
<ul>
<li><a href="gc-index.jsp">Upload</a></li>
<li><a href="gc-my-profile.jsp">My profile</a></li>
<li><a href="logout">Sign out</a></li>
</ul>
<% } %>
</body>
</html>
