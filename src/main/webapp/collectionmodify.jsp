<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Collection</title></head>
<body>
<h1>${collection.id > 0 ? 'Edit' : 'New'} collection</h1>
<form action="ManageCollection" method="post">
  <c:if test="${collection.id > 0}"><input type="hidden" name="id" value="${collection.id}"/></c:if>
  Name: <input type="text" name="name" value="${collection.name}"/><br/>
  Master directory: <input type="text" name="directory" value="${collection.directory}"/><br/>
  <input type="submit" value="Save"/>
</form>
<c:if test="${collection.id > 0}">
  <h2>Replicas</h2>
  <table border="1">
    <tr><th>Host</th><th>Resource</th><th>Directory</th><th></th></tr>
    <c:forEach var="r" items="${replicas}">
      <tr><td>${r.username}@${r.mcat}:${r.port}</td><td>${r.resource}</td><td>${r.directory}</td>
        <td><a href="ManageReplica?id=${r.id}">edit</a> <a href="ManageReplica?id=${r.id}&amp;remove=yes">delete</a></td></tr>
    </c:forEach>
  </table>
  <p><a href="ManageReplica?collectionid=${collection.id}">Add a replica</a></p>
  <p><a href="ManageCollection?id=${collection.id}&amp;remove=yes">Delete this collection</a></p>
</c:if>
<p><a href="Status">Status</a></p>
</body>
</html>
