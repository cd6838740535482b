<%@ page contentType="text/xml; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"%>
<%-- SAML service-provider metadata (the SP entity id SAMLSettingsLoader names). --%>
<%= com.renvalor.framework.servlet.SAMLFilter.getSAMLSettings(request).getSPMetadata() %>
