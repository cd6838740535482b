<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Personal data found in the log</title></head>
<body>
<h1>Personal data found in the log</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['PII', '/ls-pii-graph']]);</script>
</body>
</html>
