<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.MultiDumpAnalysisResult"%>
<%@ page import="com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder"%>
<%@ page import="com.renvalor.fastthread.reporter.FastThreadHTMLReporter, com.renvalor.fastthread.reporter.ThreadCountHTMLBuilder"%>
<%@ page import="com.renvalor.fastthread.reporter.TableViewHTMLBuilder, com.renvalor.fastthread.reporter.ThreadResourcesConsumptionHTMLBuilder"%>
<%
	MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
	if (mResult == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
	PatternsComparativeHTMLBuilder h = mResult.getComparativeHtmlContent();
	String ts = request.getParameter("ts") != null ? "&ts=" + request.getParameter("ts") : "";
%>
<!DOCTYPE html>
<html>
<head><title>Thread Dumps Comparison Report</title></head>
<body>
<h1>Thread Dumps Comparison Report</h1>
<% if (h != null && h.pc != null) { %>
<h2>Problems</h2>
<%= h.pc.buildHeader(mResult) %>
<% } %>
<h2>Thread dumps</h2>
<ul>
<% int counter = 1; for (AnalysisResult r : mResult.getAnalysisResults()) { %>
<li><a href="ft-thread-report.jsp?dumpId=<%= counter %><%= ts %>"><%= FastThreadHTMLReporter.tdName(r, counter) %></a>: <%= r.getThreadDump() != null ? r.getThreadDump().getThreads().size() : 0 %> threads</li>
<% counter++; } %>
</ul>
<h2>Thread count by state</h2>
<table id="thread-count" border="1"><%= ThreadCountHTMLBuilder.toThreadCountContentModel1(mResult, request) %></table>
<h2>Thread states across dumps</h2>
<%= TableViewHTMLBuilder.buildTableView(mResult, ThreadResourcesConsumptionHTMLBuilder.RecordCount.TEN_RECORDS, request) %>
<%@ include file="/WEB-INF/ft-thread-search.jspf" %>
<% if (h != null) { %>
<h2>CPU spike (threads looping in all dumps)</h2>
<%= h.threadMillFireContent != null ? h.threadMillFireContent : "" %><%= h.threadMillContent %>
<h2>Threads blocked in all dumps</h2>
<%= h.atherosclerosisContent %>
<h2>Newly blocked threads</h2>
<%= h.additivesContent %>
<h2>Threads waiting in all dumps</h2>
<%= h.continuedWaitingContent %>
<h2>Threads timed-waiting in all dumps</h2>
<%= h.continuedTimedWaitingContent %>
<% } %>
</body>
</html>
