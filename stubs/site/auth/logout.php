<!DOCTYPE html>
<html lang="de">
<head><meta charset="utf-8"><title>Abgemeldet</title></head>
<body><h1>Abgemeldet</h1></body>
</html>
