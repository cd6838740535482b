<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Repeating statements</title></head>
<body>
<h1>Repeating statements</h1>
<div id="report"></div>
<%@ include file="/WEB-INF/jspf/applog-report.jspf" %>
<script>report([['Repeating statements', '/ls-repeating-statement']]);</script>
</body>
</html>
