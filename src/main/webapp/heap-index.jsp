<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Heap Dump Analyzer</title></head>
<body>
<h1>Heap Dump Analyzer</h1>
<form action="heap-dump-upload" method="post" enctype="multipart/form-data">
<input type="file" name="file"/> <input type="submit" value="Analyze"/>
</form>
</body>
</html>
