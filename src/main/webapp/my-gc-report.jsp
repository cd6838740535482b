<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- A shared report link (my-gc-report.jsp?p=<path>): asks diamondGCProcess to analyse the archived log again, then opens the report. --%>
<% String ts = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss").format(new java.util.Date());
   String timezoneId = java.net.URLEncoder.encode(com.renvalor.util.CodecUtil.base64Encode(com.renvalor.diamondgc.api.GCAPIServlet.getTimeZoneId()), "UTF-8");
   String p = request.getParameter("p") == null ? "" : request.getParameter("p"); %>
<!DOCTYPE html>
<html>
<head><title>Loading GC report...</title></head>
<body>
<p id="status">Loading the GC report, please wait...</p>
<script>
var xhr = new XMLHttpRequest();
xhr.open("POST", "diamondGCProcess?isSharedReport=t&ts=<%= ts %>&timezoneId=<%= timezoneId %>&p=" + encodeURIComponent("<%= org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(p) %>")
    + "&timezone=" + encodeURIComponent(Intl.DateTimeFormat().resolvedOptions().timeZone));
xhr.onload = function () { window.location.href = xhr.responseText.trim(); };
xhr.onerror = function () { document.getElementById("status").textContent = "Sorry, failed to load the GC report."; };
xhr.send();
</script>
</body>
</html>
