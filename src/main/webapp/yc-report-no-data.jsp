<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>No data</title></head>
<body>
<h1>No data</h1>
<p>This incident has no <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("dumpType"))) %> data.</p>
</body>
</html>
