<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Shown after an upload: asks fastthreadS3Process to analyse the uploaded dumps; its answer is the report URL (or the error page) to open. --%>
<% String ts = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new java.util.Date());
   String timezoneId = java.net.URLEncoder.encode(com.renvalor.util.CodecUtil.base64Encode(com.renvalor.diamondgc.api.GCAPIServlet.getTimeZoneId()), "UTF-8"); %>
<!DOCTYPE html>
<html>
<head><title>Analyzing thread dumps...</title></head>
<body>
<p id="status">Analyzing your thread dumps, please wait...</p>
<script>
var xhr = new XMLHttpRequest();
xhr.open("POST", "fastthreadS3Process?ts=<%= ts %>&timezoneId=<%= timezoneId %>&timezone=" + encodeURIComponent(Intl.DateTimeFormat().resolvedOptions().timeZone));
xhr.onload = function () { window.location.href = xhr.responseText.trim(); };
xhr.onerror = function () { document.getElementById("status").textContent = "Sorry, failed to analyze the thread dumps."; };
xhr.send();
</script>
</body>
</html>
