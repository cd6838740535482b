<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.hserrpid.entity.HsErrPidAnalysisResult"%>
<%@ page import="com.renvalor.hserrpid.reporter.HsErrPidHTMLBuilder"%>
<%
	HsErrPidAnalysisResult result = (HsErrPidAnalysisResult) session.getAttribute("hsErrPidAnalysisResult");
	if (result == null) {
		response.sendRedirect("index.jsp");
		return;
	}
	HsErrPidHTMLBuilder hb = new HsErrPidHTMLBuilder(result);
%>
<!DOCTYPE html>
<html>
<head><title>JVM Crash Report</title></head>
<body>
<h1>JVM Crash Report</h1>
<p>File: <%= hb.toFileName() %><br/>JRE version: <%= hb.toJREVersion() %><br/>
Crash time: <%= hb.toCrashTime() %><br/>Elapsed time: <%= hb.toElapsedTime() %></p>
<h2>Reason to crash</h2>
<p><%= hb.toReasonToCrash() %></p>
<p><%= hb.toCrashReasons() %></p>
<h2>Recommended solutions</h2>
<p><%= hb.toRecommendedSolutions() %></p>
<h2>Problematic frame</h2>
<p><%= hb.toProblemFrame() %></p>
<h2>Active thread</h2>
<p><%= hb.toCurrentThread() %></p>
<h2>Core dump location</h2>
<p><%= hb.toCoredumpLocation() %></p>
<h2>All threads</h2>
<p><%= hb.toThreadCount() %><%= hb.toThreads() %></p>
<h2>VM state</h2>
<p><%= hb.toVMState() %></p>
<h2>Mutex</h2>
<p><%= hb.toMutex() %></p>
<h2>JVM arguments</h2>
<%= hb.toJVMArguments() %>
<h2>Global flags</h2>
<p><%= hb.toGlobalFlag() %></p>
<h2>Environment variables</h2>
<%= hb.toEnvironmentVariables() %>
<h2>System</h2>
<p><%= hb.toSystemData() %></p>
<h2>Events</h2>
<%= hb.getSubSectionslistForEventsInfoHTML() %>
<% for (String section : hb.getSubSectionslistForEventsInfo()) { %>
<h3 id="<%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(section.replace(" ", "_")) %>"><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(section) %></h3>
<p><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(hb.toEventsInfo(section)) %></p>
<% } %>
<h2>Dynamic libraries</h2>
<p><%= hb.toLibraries() %></p>
</body>
</html>
