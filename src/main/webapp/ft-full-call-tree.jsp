<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.MultiDumpAnalysisResult"%>
<%@ page import="com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.fastthread.reporter.CallTreeHTMLBuilder"%>
<%-- The complete call tree the report's trimmed tree links to: of one dump (?dumpId=N), or of all dumps (no dumpId). --%>
<%
	String dumpId = request.getParameter("dumpId");
	StringBuilder tree = null;
	if (dumpId != null) {
		AnalysisResult result = null;
		try { result = SessionReportManager.getAnalysisResultFromSession(request, Integer.parseInt(dumpId)); } catch (Exception e) { }
		if (result != null) {
			tree = CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, dumpId, true, request);
		}
	} else {
		MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
		if (mResult != null) {
			tree = CallTreeHTMLBuilder.toGlobalCallTreeBottomUpContent(mResult, true, request);
		}
	}
	if (tree == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Call tree</title></head>
<body>
<h1>Call tree</h1>
<%= tree %>
</body>
</html>
