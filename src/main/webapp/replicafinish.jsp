<html>
<head><title>Replica saved</title></head>
<body>
<h1>Replica ${replica.directory} of ${collection.name} saved</h1>
<p><a href="ManageCollection?id=${collection.id}">Back to the collection</a></p>
<p><a href="Status?collectionid=${collection.id}">Status</a></p>
</body>
</html>
