<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Storage redirects here after a browser upload, with the stored file's path in "key". --%>
<% com.renvalor.fastthread.ui.FTS3FilePathReceiverServlet.setFilePath(request.getParameter("key"), request); %>
<jsp:include page="ft-progress.jsp"/>
