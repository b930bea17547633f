<!DOCTYPE html>
<html lang="de">
<head><meta charset="utf-8"><title>Kalender</title><link rel="stylesheet" href="../css/app.css"></head>
<body><h1>Kalender</h1><a href="../index.php">Übersicht</a></body>
</html>
