<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Shown after an upload: asks heap-dump-process to analyse the uploaded heap dump; its answer is the report URL (or the error page) to open. --%>
<!DOCTYPE html>
<html>
<head><title>Analyzing heap dump...</title></head>
<body>
<p id="status">Analyzing your heap dump, please wait...</p>
<script>
var xhr = new XMLHttpRequest();
xhr.open("POST", "heap-dump-process");
xhr.onload = function () { window.location.href = xhr.responseText.trim(); };
xhr.onerror = function () { document.getElementById("status").textContent = "Sorry, failed to analyze the heap dump."; };
xhr.send();
</script>
</body>
</html>
