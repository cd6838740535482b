<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log</title></head>
<body>
<h1>Application log</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Log', '/ls-log-table?draw=1&start=0&length=1000']]);</script>
</body>
</html>
