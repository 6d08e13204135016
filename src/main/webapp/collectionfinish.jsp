<html>
<head><title>Collection saved</title></head>
<body>
<h1>Collection ${collection.name} saved</h1>
<p><a href="ManageCollection?id=${collection.id}">Edit it and its replicas</a></p>
<p><a href="Status">Status</a></p>
</body>
</html>
