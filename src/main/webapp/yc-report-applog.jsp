<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log analysis</title></head>
<body>
<h1>Application log analysis</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Summary', '/log-render?type=all'], ['Columns', '/ls-log-table-header'], ['Log', '/ls-log-table?draw=1&start=0&length=100'], ['Log levels', '/ls-statement-count'], ['Top errors', '/ls-error-graph'], ['Observations', '/log-observation']]);</script>
</body>
</html>
