<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Every thread's state across the dumps: the "See all threads" page of the comparison report's table. --%>
<%@ page import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult, com.renvalor.fastthread.reporter.SessionReportManager"%>
<%@ page import="com.renvalor.fastthread.reporter.TableViewHTMLBuilder, com.renvalor.fastthread.reporter.ThreadResourcesConsumptionHTMLBuilder"%>
<%
	MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
	if (mResult == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Thread states across dumps</title></head>
<body>
<h1>Thread states across dumps</h1>
<%= TableViewHTMLBuilder.buildTableView(mResult, ThreadResourcesConsumptionHTMLBuilder.RecordCount.ALL_RECORDS, request) %>
<%@ include file="/WEB-INF/ft-thread-search.jspf" %>
</body>
</html>
