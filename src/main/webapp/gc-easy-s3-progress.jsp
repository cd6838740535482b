<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- S3 redirects here after a direct upload (with bucket, key, etag): asks diamondGCS3Process to analyse that object. --%>
<% String ts = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new java.util.Date());
   String timezoneId = java.net.URLEncoder.encode(com.renvalor.util.CodecUtil.base64Encode(com.renvalor.diamondgc.api.GCAPIServlet.getTimeZoneId()), "UTF-8");
   String key = request.getParameter("key") == null ? "" : request.getParameter("key"); %>
<!DOCTYPE html>
<html>
<head><title>Analyzing GC log...</title></head>
<body>
<p id="status">Analyzing your GC log, please wait...</p>
<script>
var xhr = new XMLHttpRequest();
xhr.open("POST", "diamondGCS3Process?ts=<%= ts %>&timezoneId=<%= timezoneId %>&key=" + encodeURIComponent("<%= org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(key) %>")
    + "&timezone=" + encodeURIComponent(Intl.DateTimeFormat().resolvedOptions().timeZone));
xhr.onload = function () { window.location.href = xhr.responseText.trim(); };
xhr.onerror = function () { document.getElementById("status").textContent = "Sorry, failed to analyze the GC log."; };
xhr.send();
</script>
</body>
</html>
