<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.diamondgc.entity.*, com.renvalor.diamondgc.reporter.*, com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.lang.util.ContentProvider" %>
<%-- The GC report of the analysis stored in the session under ?ts=: key figures, heap and GC statistics,
     problems found, GC causes and recommendations, as the HTML builders produce them. --%>
<%
	GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(request);
	HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(SessionReportManager.getGCHTMLBuildersAttributeName(request));
	if (result == null || hbs == null) {
		response.sendRedirect("gc-index.jsp");
		return;
	}
	ContentProvider cp = new ContentProvider("diamondgc-report", request);
	HTMLGCReporter reporter = new HTMLGCReporter();
	GCLog gcLog = result.getGcLog();
	JVMHeapStats heapStats = result.getJVMHeapStats();
	Float throughput = KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);
	Float avgPause = KPIHTMLBuilder.computeAvgLatency(result);
	Float maxPause = KPIHTMLBuilder.computeMaxLatency(result);
%>
<!DOCTYPE html>
<html>
<head><title>GC Report - <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(result.getOrignalFileName())) %></title></head>
<body>
<h1>GC Report</h1>
<p>File: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(result.getOrignalFileName())) %>,
   duration: <%= GCStatsHTMLBuilder.duration(gcLog) %>, <%= gcLog.getGcEvents().size() %> GC events</p>
<p><a id="ai-assistant" href="brivetix-context?ctxType=GC_REPORT&appName=GC_EASY&reportName=<%= java.net.URLEncoder.encode(String.valueOf(result.getOrignalFileName()), "UTF-8")
	%>&reportSessionKey=<%= java.net.URLEncoder.encode(SessionReportManager.getGCResultAttributeName(request), "UTF-8") %>">Analyze this report with the AI assistant</a></p>

<h2>Key Performance Indicators</h2>
<table id="kpi" border="1">
<tr><th>Throughput</th><td id="throughput"><%= throughput != null ? throughput + " %" : "n/a" %></td></tr>
<tr><th>Avg Pause GC Time</th><td id="avgPause"><%= avgPause != null ? avgPause + " ms" : "n/a" %></td></tr>
<tr><th>Max Pause GC Time</th><td id="maxPause"><%= maxPause != null ? maxPause + " ms" : "n/a" %></td></tr>
</table>

<h2>Problems</h2>
<div id="problems">
<%= hbs.gcDurationHTMLBuilder.toLongPauseContent() != null ? hbs.gcDurationHTMLBuilder.toLongPauseContent() : "" %>
<%= hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent() != null ? hbs.consecutiveFullGCHTMLBuilder.toConsecutiveFullGCContent() : "" %>
<%= hbs.acuteMemoryLeakHTMLBuilder.toAcuteMemoryLeakContent() != null ? hbs.acuteMemoryLeakHTMLBuilder.toAcuteMemoryLeakContent() : "" %>
<%= hbs.throughputHTMLBuilder.toThroughputContent() != null ? hbs.throughputHTMLBuilder.toThroughputContent() : "" %>
<%= hbs.appWaitingHTMLBuilder.toTimeAnalysisContent() != null ? hbs.appWaitingHTMLBuilder.toTimeAnalysisContent() : "" %>
<%= hbs.sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent() != null ? hbs.sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent() : "" %>
<%= hbs.evacuationFailureIntelligence.toContent() != null ? hbs.evacuationFailureIntelligence.toContent() : "" %>
<%= result.isMemoryLeak() ? "<p>Memory leak suspected: heap usage after GC keeps growing.</p>" : "" %>
<%= result.isMetaSpaceMemoryLeak() ? reporter.toMetaSpaceMemoryLeakContent(result, request) : "" %>
<%= result.getIsFrequentFullGC() != null && result.getIsFrequentFullGC() ? reporter.toFrequentGCContent(result.getIsFrequentFullGC()) + reporter.toFrequentGCSolutionContent(result.getFrequentFullGCSolution()) : "" %>
<%= hbs.isHappyFace != null && hbs.isHappyFace ? "<p>No problems detected.</p>" : "" %>
</div>

<h2>JVM Memory Size</h2>
<table id="jvmMemorySize" border="1">
<tr><th></th><th>Allocated</th><th>Peak</th></tr>
<%= gcLog.isSingleGeneration() ? reporter.toSingleGenJVMHeapStats(heapStats) : reporter.toJVMHeapStats(heapStats, request, cp) %>
</table>

<h2>GC Statistics</h2>
<table id="gcStatistics" border="1">
<%= GCStatsHTMLBuilder.memoryStats(gcLog, heapStats, hbs.throughputHTMLBuilder) %>
<%= GCStatsHTMLBuilder.totalGCStats(gcLog, heapStats) %>
<%= GCStatsHTMLBuilder.minorGCStats(gcLog, heapStats, GCStatsHTMLBuilder.minorGCDisplayText(result)) %>
<%= GCStatsHTMLBuilder.fullGCStats(gcLog, heapStats, GCStatsHTMLBuilder.fullGCDisplayText(result)) %>
</table>

<h2>GC Phases</h2>
<table id="gcPhases" border="1">
<%= GCStatsHTMLBuilder.phasesDetails(result) %>
</table>

<h2>GC Duration</h2>
<%= hbs.gcDurationHTMLBuilder.toGCDurationSummary() != null ? hbs.gcDurationHTMLBuilder.toGCDurationSummary() : "" %>

<h2>GC Causes</h2>
<%= result.getGcCauseStats() == null ? "<p>Not reported in the log.</p>"
		: com.renvalor.diamondgc.analyzer.GCCauseStatsAnalyzer.isTimePresent(gcLog)
			? hbs.gcCauseHTMLBuilder.GCCausesStatsWithTime(result.getGcCauseStats(), cp)
			: hbs.gcCauseHTMLBuilder.GCCausesStatsWithOutTime(result.getGcCauseStats(), cp) %>

<h2>Recommendations</h2>
<%= RecommendationHTMLBuilder.getContent(result.getGCCauseRecommendations()) %>
<%= RecommendationHTMLBuilder.getContent(result.getJvmHeapSizeRecommendations()) %>
</body>
</html>
