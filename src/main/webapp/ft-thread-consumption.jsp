<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- All threads of a dump by CPU or memory use, as the report's "See all threads" links open it (?cpuCount=&dumpId=):
     the table comes from threadConsumption (ThreadConsumptionSorterServlet). --%>
<%
	String query = "dumpId=" + java.net.URLEncoder.encode(String.valueOf(request.getParameter("dumpId")), "UTF-8")
			+ (request.getParameter("cpuCount") != null ? "&cpuCount=" + java.net.URLEncoder.encode(request.getParameter("cpuCount"), "UTF-8") : "")
			+ (request.getParameter("ts") != null ? "&ts=" + java.net.URLEncoder.encode(request.getParameter("ts"), "UTF-8") : "");
%>
<!DOCTYPE html>
<html>
<head><title>Thread resource consumption</title></head>
<body>
<h1>Thread resource consumption</h1>
<p>Order by <select id="orderType">
<option value="CPU_DESCENDING">CPU, highest first</option>
<option value="CPU_ASCENDING">CPU, lowest first</option>
<option value="MEM_DESCENDING">Memory, highest first</option>
<option value="MEM_ASCENDING">Memory, lowest first</option>
</select></p>
<div id="consumption"></div>
<script>
function load() {
  var params = "<%= query %>&rowCount=ALL_RECORDS&orderType=" + document.getElementById("orderType").value;
  fetch("threadConsumption", { method: "POST", body: new URLSearchParams(params) }).then(function (r) { return r.text(); }).then(function (text) {
    var div = document.getElementById("consumption");
    if (text === "sessionExpired" || text === "") { div.textContent = "Your session has expired. Please upload the thread dumps again."; return; }
    div.innerHTML = JSON.parse(text).consumptionTable;
  });
}
document.getElementById("orderType").onchange = load;
load();
</script>
</body>
</html>
