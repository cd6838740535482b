<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- Thread search across several dumps: ft-search1.jsp with the choice of dumps. --%>
<jsp:include page="ft-search1.jsp"><jsp:param name="multi" value="t"/></jsp:include>
