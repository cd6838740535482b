<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Application log time gaps</title></head>
<body>
<h1>Application log time gaps</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Time gaps', '/ls-time-gap-graph']]);</script>
</body>
</html>
