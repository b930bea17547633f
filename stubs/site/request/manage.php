<!DOCTYPE html>
<html lang="de">
<head><meta charset="utf-8"><title>Anträge</title></head>
<body><h1>Anträge</h1><a href="../index.php">Übersicht</a></body>
</html>
