<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log patterns</title></head>
<body>
<h1>Application log patterns</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Patterns', '/log-render?type=combined'], ['Observations', '/log-observation']]);</script>
</body>
</html>
