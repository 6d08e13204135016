<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Replication status</title></head>
<body>
<h1>Collections</h1>
<table border="1">
  <tr><th>Name</th><th>Master directory</th><th>State</th><th>Last sync</th>
    <th>Files</th><th>Active</th><th>Offline</th><th>Sync</th><th></th></tr>
  <c:forEach var="c" items="${collections}">
    <tr><td><a href="Status?collectionid=${c.id}">${c.name}</a></td><td>${c.directory}</td><td>${c.state}</td>
      <td>${c.lastSync}</td><td>${counts[c.id][0]}</td><td>${counts[c.id][1]}</td><td>${counts[c.id][2]}</td>
      <td>${running[c.id] ? 'running' : ''}</td>
      <td><a href="ManageCollection?id=${c.id}">edit</a> <a href="StartSync?collectionid=${c.id}">start</a>
        <a href="StopSync?collectionid=${c.id}">stop</a></td></tr>
  </c:forEach>
</table>
<p><a href="ManageCollection">Add a collection</a></p>
<c:if test="${not empty collection}">
  <h2>Replicas of ${collection.name}</h2>
  <table border="1">
    <tr><th>Host</th><th>Resource</th><th>Directory</th><th>Started</th><th>Estimated files</th>
      <th>Replicas created</th><th>Errors</th><th>Reset connection</th></tr>
    <c:forEach var="r" items="${replicas}">
      <c:set var="l" value="${listeners[r.id]}"/>
      <tr><td>${r.username}@${r.mcat}:${r.port}</td><td>${r.resource}</td><td>${r.directory}</td>
        <c:choose>
          <c:when test="${empty l}"><td colspan="5">not running</td></c:when>
          <c:otherwise>
            <td>${l.startDate}</td><td>${l.estimatedFiles}</td><td>${l.replicasCreated}</td><td>${l.totalErrors}</td>
            <td><a href="ResetConnection?replica=${r.id}&amp;dlt=yes">directory list</a>
              <c:forEach var="i" begin="1" end="${l.context.replicationQueue.workerSize}">
                <a href="ResetConnection?replica=${r.id}&amp;worker=${i - 1}">worker ${i - 1}</a>
              </c:forEach></td>
          </c:otherwise>
        </c:choose></tr>
    </c:forEach>
  </table>
</c:if>
</body>
</html>
