<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- GC log analysis: the upload form (local disk, GCS or S3 as configured). --%>
<!DOCTYPE html>
<html>
<head><title>GC Log Analyzer</title></head>
<body>
<h1>GC Log Analyzer</h1>
<% if (request.getParameter("err") != null) { %><p class="error">No GC log found in the uploaded file.</p><% } %>
<%= com.renvalor.diamondgc.ui.GCUploadWidgetBuilder.buildUploadPanel(request, new com.renvalor.lang.util.ContentProvider("gc-index", request)) %>
</body>
</html>
