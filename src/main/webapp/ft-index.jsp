<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Thread Dump Analyzer</title></head>
<body>
<h1>Thread Dump Analyzer</h1>
<% if (request.getParameter("err") != null) { %><p class="error">No thread dump found in the uploaded file.</p><% } %>
<%= com.renvalor.fastthread.ui.FTUploadWidgetBuilder.buildUploadPanel(request) %>
</body>
</html>
