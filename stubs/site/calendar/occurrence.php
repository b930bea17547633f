<!DOCTYPE html>
<html lang="de">
<head><meta charset="utf-8"><title>Termin</title></head>
<body><h1>Termin</h1><a href="preview.php">Kalender</a></body>
</html>
