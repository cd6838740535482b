<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.onelogin.saml2.Auth, com.renvalor.framework.servlet.SAMLFilter"%>
<%-- SAML assertion consumer: the IdP posts the SAMLResponse here (SAMLSettingsLoader names this URL). --%>
<%
	Auth auth = SAMLFilter.buildAuthObject(request, response);
	auth.processResponse();
	SAMLFilter.printSAMLAttributes(auth);
	String samlResponse = SAMLFilter.printRequestContents(request);
	String authenticatedUser = auth.isAuthenticated() && auth.getErrors().isEmpty() ? SAMLFilter.getAuthenticatedUser(samlResponse) : null;
	if (authenticatedUser == null) {
		out.print(SAMLFilter.AUTH_FAILED_HTML);
		return;
	}
	SAMLFilter.postSSOAuth(authenticatedUser, samlResponse, request, response);
	if (!response.isCommitted()) {
		response.sendRedirect(SAMLFilter.computeForwardURL(request));
	}
%>
