<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><c:out value="${trademark}"/></title>
</head>
<body>
<div id="environmentName" title="<c:out value='${environmentNameTitle}'/>"><c:out value="${environmentName}"/></div>
<ul id="languages">
    <c:forEach items="${localeMap}" var="language">
        <li><a href="<c:url value='/login'><c:param name='locale' value='${language.key}'/></c:url>"><c:out value="${language.value}"/></a></li>
    </c:forEach>
</ul>
<c:if test="${not empty param.authentication_error}">
    <p id="loginFailed"><c:out value="${loginFailedMessage}"/></p>
</c:if>
<c:if test="${sessionScope.userLocked}">
    <p id="lockout"><c:out value="${lockoutMessage}"/></p>
</c:if>
<p id="unsupportedBrowser" hidden><c:out value="${unsupported_browser_message}"/></p>
<form method="post" action="<c:url value='/login'/>">
    <input type="text" name="j_username" placeholder="<c:out value='${usernamePlaceholder}'/>">
    <input type="password" name="j_password" placeholder="<c:out value='${passwordPlaceholder}'/>">
    <input type="hidden" name="<c:out value='${_csrf.parameterName}'/>" value="<c:out value='${_csrf.token}'/>">
    <c:if test="${not empty param.bookmark}">
        <input type="hidden" name="bookmark" value="<c:out value='${param.bookmark}'/>">
    </c:if>
    <input type="hidden" id="supportedBrowser" value="<c:out value='${supportedBrowser}'/>">
    <input type="submit" value="OK">
</form>
<p id="disclaimer"><c:out value="${disclaimer}"/></p>
<p id="version"><c:out value="${cmsVersion}"/></p>
<p><c:out value="${trademark}"/> <c:out value="${copyright}"/></p>
<script>
    // Each "token:version" of the supported browsers is looked for as "token/version" in the user agent
    var supported = document.getElementById("supportedBrowser").value.split(",").some(function (entry) {
        var pair = entry.split(":");
        var found = navigator.userAgent.match(new RegExp(pair[0] + "/(\\d+)"));
        return found !== null && Number(found[1]) >= Number(pair[1]);
    });
    document.getElementById("unsupportedBrowser").hidden = supported;
</script>
</body>
</html>
