<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Replica</title></head>
<body>
<h1>${replica.id > 0 ? 'Edit' : 'New'} replica of ${collection.name}</h1>
<c:if test="${not empty error}"><p style="color: red">${error}</p></c:if>
<form action="ManageReplica" method="post">
  <c:choose>
    <c:when test="${replica.id > 0}"><input type="hidden" name="id" value="${replica.id}"/></c:when>
    <c:otherwise><input type="hidden" name="collectionid" value="${collection.id}"/></c:otherwise>
  </c:choose>
  User: <input type="text" name="username" value="${replica.username}"/><br/>
  Password: <input type="password" name="password" value="${replica.password}"/><br/>
  Domain: <input type="text" name="domain" value="${replica.domain}"/><br/>
  MCAT host: <input type="text" name="mcat" value="${replica.mcat}"/><br/>
  Port: <input type="text" name="port" value="${replica.port}"/><br/>
  Zone: <input type="text" name="zone" value="${replica.zone}"/><br/>
  Resources (comma-separated): <input type="text" name="destresource" value="${replica.resource}"/><br/>
  Target directory: <input type="text" name="destdir" value="${replica.directory}"/><br/>
  Threads: <input type="text" name="threads" value="${replica.threads}"/><br/>
  <input type="submit" value="Save"/>
</form>
<p><a href="ManageCollection?id=${collection.id}">Back to the collection</a></p>
</body>
</html>
