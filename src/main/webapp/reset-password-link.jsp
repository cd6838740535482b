<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renvalor.dao.ResetPasswordKeyDAO, com.renvalor.util.App, com.renvalor.util.CodecUtil"%>
<%--
  The page the forgot-password mail links to (/reset-password-link?id=&key=&a=, see ForgotPasswordServlet):
  the form to set a new password is shown only when the link's key is the one stored for that user and app,
  and it posts that key and app on, as /reset-password checks them again.
--%>
<%
    String userId = null;
    String resetKey = null;
    String resetApp = null;
    try {
        int id = Integer.parseInt(CodecUtil.base64Decode(request.getParameter("id")));
        int key = Integer.parseInt(CodecUtil.base64Decode(request.getParameter("key")));
        App app = App.lineantValueOf(CodecUtil.base64Decode(request.getParameter("a")));
        int storedKey = app == null ? 0 : new ResetPasswordKeyDAO().selectByUserId(id, app.toString());
        if (storedKey != 0 && storedKey == key) {
            userId = CodecUtil.base64Encode(String.valueOf(id));
            resetKey = CodecUtil.base64Encode(String.valueOf(key));
            resetApp = CodecUtil.base64Encode(app.toString());
        }
    } catch (Exception e) {
        userId = null;
    }
%>
<!DOCTYPE html>
<html>
<head><title>Reset password</title></head>
<body>
<h1>Reset password</h1>
<% if (userId == null) { %>
<p id="invalid-link">Sorry! This password reset link is not valid. Please ask for a new one.</p>
<% } else { %>
<form method="post" action="./reset-password">
    <input type="hidden" name="userId" value="<%= userId %>"/>
    <input type="hidden" name="key" value="<%= resetKey %>"/>
    <input type="hidden" name="a" value="<%= resetApp %>"/>
    <p><label>New password <input type="password" name="password"/></label></p>
    <p><label>Confirm password <input type="password" name="confirm_password"/></label></p>
    <p><button type="submit">Reset password</button></p>
</form>
<% } %>
</body>
</html>
