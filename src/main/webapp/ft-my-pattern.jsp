<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- The user's stack patterns, searched in every thread dump: listed and added through ft-my-pattern (FTMyPatternServlet). --%>
<!DOCTYPE html>
<html>
<head><title>My patterns</title></head>
<body>
<h1>My patterns</h1>
<div id="patterns"></div>
<form id="pattern-form">
<p>Name <input name="firstRow" required/></p>
<p>Stack lines (one a line)<br/><textarea name="secondRow" rows="6" cols="80" required></textarea></p>
<button type="submit">Add</button>
</form>
<script>
function call(params) {
  return fetch("ft-my-pattern", { method: "POST", body: new URLSearchParams(params) }).then(function (r) { return r.json(); });
}
function show(answer) {
  document.getElementById("patterns").innerHTML = answer.read || (answer.already ? "A pattern of that name already exists." : "No patterns yet.");
}
call({ type: "read" }).then(show);
document.getElementById("pattern-form").onsubmit = function (e) {
  e.preventDefault();
  call({ type: "insert", firstRow: this.firstRow.value, secondRow: this.secondRow.value }).then(show);
};
</script>
</body>
</html>
