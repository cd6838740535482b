<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Thread search over the dumps of the report in the session (?ts=): the form posts to thread-search
     (ThreadSearchServlet), which answers the matching threads' panels as JSON. ft-search-multi.jsp adds the dump choice. --%>
<%
	String ts = request.getParameter("ts") == null ? "" : java.net.URLEncoder.encode(request.getParameter("ts"), "UTF-8");
	boolean multi = "t".equals(request.getParameter("multi"));
%>
<!DOCTYPE html>
<html>
<head><title>Search threads</title></head>
<body>
<h1>Search threads</h1>
<form id="search-form">
<p><input name="search" size="60" value="<%= session.getAttribute("search") != null ? org.apache.commons.text.StringEscapeUtils.escapeHtml4(session.getAttribute("search").toString()) : "" %>"/>
<select name="match">
<option value="NONE">Contains</option>
<option value="CASE_SENSITIVE">Case sensitive</option>
<option value="FULL_MATCH_CASE_INSENSITIVE">Whole word</option>
<option value="REGEX">Regular expression</option>
</select>
<button type="submit">Search</button><input type="hidden" name="fields"/></p>
<p>Thread states (e.g. BLOCKED,WAITING): <input name="threadStateSelectedValues"/></p>
<% if (multi) { %><p>Thread dumps (e.g. 1,3): <input name="threadDumpSelectedValues"/></p><% } %>
</form>
<p id="count"></p>
<div id="panels"></div>
<button id="more" style="display:none">Show more</button>
<script>
var shown = 20;
function search() {
  var params = new URLSearchParams(new FormData(document.getElementById("search-form")));
  params.append("ts", "<%= ts %>");
  params.append("totalShowMoreClick", shown);
  fetch("thread-search", { method: "POST", body: params }).then(function (r) { return r.json(); }).then(function (answer) {
    if (answer.isSessionExpired === "true") { document.getElementById("count").textContent = "Your session has expired. Please upload the thread dumps again."; return; }
    document.getElementById("count").textContent = answer.count + " threads found";
    document.getElementById("panels").innerHTML = answer.panels;
    document.getElementById("more").style.display = answer.count > shown ? "" : "none";
  });
}
document.getElementById("search-form").onsubmit = function (e) { e.preventDefault(); shown = 20; search(); };
document.getElementById("more").onclick = function () { shown += 20; search(); };
// a thread link (threadSearch) opens this page with its search, match and fields, and runs it
var given = new URLSearchParams(location.search), form = document.getElementById("search-form");
if (given.has("search")) { ["search", "match", "fields"].forEach(function (n) { if (given.has(n)) form.elements[n].value = given.get(n); }); search(); }
</script>
</body>
</html>
