<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.FThread"%>
<%@ page import="com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.fastthread.reporter.SameStateThreadsHTMLBuilder, com.renvalor.fastthread.reporter.Beautician"%>
<%@ page import="com.renvalor.fastthread.ui.ThreadInfoResponse"%>
<%
	int dumpId = 1;
	try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
	ThreadInfoResponse info = null;
	try {
		info = SameStateThreadsHTMLBuilder.prepareThreadInfoResponse(request, SessionReportManager.getMResultFromSession(request),
				SessionReportManager.getAnalysisResultFromSession(request, dumpId));
	} catch (Exception e) { }
	if (info == null || info.getThreads() == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Threads</title></head>
<body>
<h1><%= info.getHeading() != null ? info.getHeading() : info.getTitle() %></h1>
<% for (FThread thread : info.getThreads()) { %>
<%= Beautician.pretty(thread, request) %><hr/>
<% } %>
</body>
</html>
