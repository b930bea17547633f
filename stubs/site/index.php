<!DOCTYPE html>
<html lang="de">
<head><meta charset="utf-8"><title>Übersicht</title><link rel="stylesheet" href="css/app.css"></head>
<body>
<h1>Übersicht</h1>
<a href="calendar/preview.php">Kalender</a>
<a href="/request/manage.php">Anträge</a>
<a href="auth/sso.php">Anmelden mit Konto</a>
<a href="auth/logout.php">Abmelden</a>
<a href="https://elsewhere.example/help">Hilfe</a>
</body>
</html>
