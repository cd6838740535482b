<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="java.util.List, java.util.Map"%>
<%@ page import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.SameTypeThreads, com.renvalor.fastthread.entity.FThread"%>
<%@ page import="com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.fastthread.reporter.PatternsHTMLBuilder, com.renvalor.fastthread.reporter.MiscHTMLBuilder"%>
<%@ page import="com.renvalor.fastthread.reporter.FastThreadHTMLReporter, com.renvalor.fastthread.reporter.CallTreeHTMLBuilder"%>
<%@ page import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult"%>
<%
	int dumpId = 1;
	try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
	AnalysisResult result = SessionReportManager.getAnalysisResultFromSession(request, dumpId);
	if (result == null || result.getThreadDump() == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
	PatternsHTMLBuilder h = result.getHtmlContent();
	MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
	String ts = request.getParameter("ts") != null ? "&ts=" + request.getParameter("ts") : "";
%>
<!DOCTYPE html>
<html>
<head><title>Thread Dump Report</title></head>
<body>
<h1>Thread Dump Report</h1>
<%= MiscHTMLBuilder.fileName(result) %><%= MiscHTMLBuilder.timeStamp(result) %><%= MiscHTMLBuilder.jvmInfo(result) %>
<p><a id="ai-assistant" href="brivetix-context?ctxType=FT_REPORT&appName=FAST_THREAD&reportName=<%= java.net.URLEncoder.encode(String.valueOf(result.getOriginalFileName()), "UTF-8")
	%>&reportSessionKey=<%= java.net.URLEncoder.encode(SessionReportManager.aResultAttributeName(request, dumpId), "UTF-8") %>">Analyze this report with the AI assistant</a></p>
<% if (mResult != null) { %><p><a href="ft-thread-report-multi.jsp?<%= ts %>">Comparison of all dumps</a></p><% } %>
<% if (h != null && h.pc != null) { %>
<h2>Problems</h2>
<%= h.pc.buildHeader(mResult, result) %>
<% } %>
<h2>Thread states</h2>
<p>Total threads: <%= result.getThreadDump().getThreads().size() %></p>
<table id="thread-states">
<tr><th>State</th><th>Threads</th></tr>
<% if (result.getThreadStates() != null) for (SameTypeThreads s : result.getThreadStates()) { %>
<tr><td><a href="same-state-threads.jsp?state=<%= s.getType() %>&dumpId=<%= dumpId %><%= ts %>"><%= s.getType() %></a></td><td><%= s.getThreads().size() %></td></tr>
<% } %>
</table>
<%-- daemon / non-daemon and platform / virtual threads, as ThreadDaemonHTMLBuilder renders them, each box with its
     "View Details" link to same-state-threads.jsp --%>
<% com.renvalor.fastthread.entity.ThreadsDetailsAndCount daemonStatus = com.renvalor.fastthread.reporter.ThreadDaemonHTMLBuilder.toDaemonStatusContent(result, dumpId, request);
   com.renvalor.fastthread.entity.ThreadsDetailsAndCount threadTypes = com.renvalor.fastthread.reporter.ThreadDaemonHTMLBuilder.toVirtualThreadsContent(result, dumpId, request); %>
<% if (daemonStatus != null) { %><h2>Daemon threads</h2>
<div id="daemon-status"><%= daemonStatus.getThreadHtmlBuilder() %></div><% } %>
<% if (threadTypes != null) { %><h2>Platform and virtual threads</h2>
<div id="thread-types"><%= threadTypes.getThreadHtmlBuilder() %></div><% } %>
<% if (h != null) { %>
<h2>Deadlocks</h2>
<%= h.deadlockContent %><%= h.circularDeadlockContent %>
<h2>Blocking threads</h2>
<% if (h.trafficJamContent != null) for (Map.Entry<String, List<String>> e : h.trafficJamContent.entrySet()) { %>
<p class="blocker" data-node="<%= e.getKey() %>"><%= e.getValue().get(0) %> <b><%= org.jsoup.nodes.Entities.escape(e.getValue().get(1)) %></b> blocks <%= e.getValue().get(2) %> threads</p>
<% } %>
<h2>Finalizer</h2>
<% if (h.leprechaunTrapContent != null) for (List<String> lines : h.leprechaunTrapContent.values()) { for (String line : lines) { %><%= line %><% } } %>
<%= h.nomadContent %>
<h2>CPU consuming threads</h2>
<%= h.resourceConsumptionContent %><%= h.athleteContent %>
<h2>Repeating stack traces</h2>
<%= h.rsiContent %>
<h2>Most used methods</h2>
<%= h.topMethodsContent %>
<h2>GC threads</h2>
<%= h.scavengerContent %>
<h2>Stack length</h2>
<%= h.lengthyContent %>
<h2>Thread groups</h2>
<%= h.threadGroupContent %>
<h2>WebLogic threads</h2>
<%= h.weblogicThreadStatesContent %>
<h2>Exceptions</h2>
<%= h.exceptionContent %>
<h2>My patterns</h2>
<%= h.findingPattern %>
<h2>Execution statistics</h2>
<%= h.executionStatsLOCContent %>
<% } %>
<h2>Call tree</h2>
<%= CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, String.valueOf(dumpId), false, request) %>
</body>
</html>
