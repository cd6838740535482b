<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ page import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.FThread"%>
<%@ page import="com.renvalor.fastthread.reporter.SessionReportManager, com.renvalor.fastthread.reporter.Beautician, com.renvalor.fastthread.util.ThreadUtil"%>
<%@ page import="com.renvalor.util.CodecUtil"%>
<%
	int dumpId = 1;
	try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
	AnalysisResult result = SessionReportManager.getAnalysisResultFromSession(request, dumpId);
	FThread thread = null;
	try { thread = result != null ? ThreadUtil.findThread(result.getThreadDump(), CodecUtil.base64Decode(request.getParameter("tId"))) : null; } catch (Exception e) { }
	if (thread == null) {
		response.sendRedirect("ft-index.jsp");
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title><%= org.jsoup.nodes.Entities.escape(String.valueOf(thread.getName())) %></title></head>
<body>
<%= Beautician.pretty(thread, request) %>
</body>
</html>
