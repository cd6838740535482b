<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log errors</title></head>
<body>
<h1>Application log errors</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Top errors', '/ls-error-graph'], ['Errors', '/log-render?type=error']]);</script>
</body>
</html>
