<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<form action="yc-signin" method="post">
<p><label>Email <input type="email" name="emailId"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><label><input type="checkbox" name="rememberMe" value="true"> Remember me</label></p>
<p><button type="submit">Sign in</button></p>
</form>
<p><a href="yc-forgot-password.jsp">Forgot password?</a></p>
</body>
</html>
