<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- The analysers of the suite, each on its own upload page. --%>
<!DOCTYPE html>
<html>
<head><title>Cool Tools</title></head>
<body>
<h1>Cool Tools</h1>
<ul>
	<li><a href="gc-index.jsp">GC log analyser</a></li>
	<li><a href="ft-index.jsp">Thread dump analyser</a></li>
	<li><a href="heap-index.jsp">Heap dump analyser</a></li>
	<li><a href="log-index.jsp">Application log analyser</a></li>
</ul>
</body>
</html>
