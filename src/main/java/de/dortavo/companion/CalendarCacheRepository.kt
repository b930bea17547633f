/*
 * Keeps an offline copy of the signed-in user's calendar events so the widget, app shortcuts and
 * the offline summary can show appointments without a network. A refresh fetches every event over
 * HTTP using the WebView's cookie. saveFromCalendarEventsJson then writes the raw JSON to a file
 * and stores up to ten upcoming, non-canceled appointments as a compact JSON payload in
 * SharedPreferences. read rebuilds a Snapshot from that payload, and filteredEventsJson answers
 * event API requests from the raw file. Every write to the session flag or the payload is followed
 * by publishNativeSurfaces, so the shortcuts and widget redraw from the new state.
 */
package de.dortavo.companion

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object CalendarCacheRepository {
    private const val PREFS_NAME = "dortavo_calendar_cache"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_SESSION_AVAILABLE = "session_available"
    private const val KEY_LAST_REFRESH_MS = "last_refresh_ms"
    private const val MAX_APPOINTMENTS = 10
    /**
     * Fifteen minutes, that is 900,000 ms, measured from the last successful save.
     */
    private const val REFRESH_STALE_MS = 15L * 60L * 1000L
    private const val EVENTS_CACHE_FILE = "calendar_events_cache.json"

    /**
     * A single worker thread, so refreshes queued through refreshAsync run one at a time, in the
     * order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Supplies "now" when past appointments are dropped, and converts the saved timestamp into a
     * label; event strings themselves are parsed as zoneless local times.
     */
    private val zone: ZoneId = ZoneId.of("Europe/Berlin")
    /**
     * Weekday abbreviation, day, month and time, with no year, to keep widget lines short.
     */
    private val widgetFormatter = DateTimeFormatter.ofPattern("EEE, dd.MM. HH:mm", Locale.GERMANY)
    private val savedFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMANY)

    /**
     * startIso and endIso keep the API's original strings and are only parsed when displayed or
     * sorted.
     */
    data class CachedAppointment(
        val id: Long,
        val title: String,
        val startIso: String,
        val endIso: String,
        val url: String,
        val parent: String,
        val subtitle: String
    ) {
        // If the start can't be parsed, the raw string is shown as it is.
        fun widgetDate(): String = formatDate(startIso, widgetFormatter)

        // Blank parts are dropped so no dangling separators appear; with an empty subtitle the
        // result is just "date · title".
        fun offlineLine(): String {
            val date = widgetDate()
            return listOf(date, title, subtitle)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        }
    }

    data class Snapshot(
        val appointments: List<CachedAppointment>,
        val savedAtMs: Long,
        val sessionAvailable: Boolean
    ) {
        /**
         * Relies on the order in which the list was stored, which parseAppointments sorted by
         * start, so this is the earliest upcoming appointment.
         */
        val nextAppointment: CachedAppointment?
            get() = appointments.firstOrNull()

        fun savedAtLabel(): String {
            // A value of 0 is read's marker for "nothing saved", so it gives an empty label rather
            // than the 1970 epoch.
            if (savedAtMs <= 0L) return ""
            val instant = Instant.ofEpochMilli(savedAtMs)
            val dateTime = LocalDateTime.ofInstant(instant, zone)
            return dateTime.format(savedFormatter)
        }
    }

    /**
     * Parsing runs first: if the text is not a JSON array, JSONArray throws and neither prefs nor
     * the file are touched. Returns the number stored (at most MAX_APPOINTMENTS), not the number
     * received.
     */
    fun saveFromCalendarEventsJson(context: Context, json: String): Int {
        val appointments = parseAppointments(json)
        val payload = JSONObject()
            .put("saved_at_ms", System.currentTimeMillis())
            .put("appointments", JSONArray().apply {
                appointments.forEach { put(it.toJson()) }
            })

        // apply writes to disk in the background, but the new values are visible to read in this
        // process right away.
        prefs(context).edit()
            .putString(KEY_PAYLOAD, payload.toString())
            .putBoolean(KEY_SESSION_AVAILABLE, true)
            .putLong(KEY_LAST_REFRESH_MS, System.currentTimeMillis())
            .apply()

        // The unfiltered body, including past and canceled events, is kept here for
        // filteredEventsJson.
        eventsCacheFile(context).writeText(json)
        publishNativeSurfaces(context)
        return appointments.size
    }

    fun read(context: Context): Snapshot {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY_PAYLOAD, null)
        val sessionAvailable = prefs.getBoolean(KEY_SESSION_AVAILABLE, false)
        if (raw.isNullOrBlank()) {
            return Snapshot(emptyList(), 0L, sessionAvailable)
        }

        // Any malformed payload yields an empty snapshot but keeps the stored session flag.
        return runCatching {
            val payload = JSONObject(raw)
            val savedAt = payload.optLong("saved_at_ms", 0L)
            val array = payload.optJSONArray("appointments") ?: JSONArray()
            val appointments = ArrayList<CachedAppointment>()
            for (index in 0 until array.length()) {
                // Array entries that are not objects are skipped instead of failing the whole
                // read.
                val item = array.optJSONObject(index) ?: continue
                appointments.add(item.toAppointment())
            }
            Snapshot(appointments, savedAt, sessionAvailable)
        }.getOrDefault(Snapshot(emptyList(), 0L, sessionAvailable))
    }

    /**
     * Removing KEY_LAST_REFRESH_MS makes the next refreshIfStale call fetch immediately.
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_PAYLOAD)
            .putBoolean(KEY_SESSION_AVAILABLE, false)
            .remove(KEY_LAST_REFRESH_MS)
            .apply()
        eventsCacheFile(context).delete()
        publishNativeSurfaces(context)
    }

    fun updateSessionFromUrl(context: Context, url: String?) {
        // The first matching branch wins, so a URL accepted by isLogoutUrl clears the cache even
        // if a later check would also match; URLs matching none leave the state unchanged.
        when {
            AppNavigation.isLogoutUrl(url) -> clear(context)
            AppNavigation.isAuthUrl(url) -> {
                prefs(context).edit().putBoolean(KEY_SESSION_AVAILABLE, false).apply()
                publishNativeSurfaces(context)
            }
            AppNavigation.isInternalAppUrl(url) -> {
                prefs(context).edit().putBoolean(KEY_SESSION_AVAILABLE, true).apply()
                publishNativeSurfaces(context)
            }
        }
    }

    fun refreshIfStale(context: Context) {
        val last = prefs(context).getLong(KEY_LAST_REFRESH_MS, 0L)
        // When no refresh has happened (stored value 0) the difference is the whole epoch time, so
        // a refresh always starts.
        if (System.currentTimeMillis() - last >= REFRESH_STALE_MS) {
            refreshAsync(context)
        }
    }

    fun refreshAsync(context: Context) {
        // Only the application context is captured by the queued task, so an Activity passed in is
        // not held by it.
        val appContext = context.applicationContext
        executor.execute {
            refreshBlocking(appContext)
        }
    }

    fun refreshBlocking(context: Context): Boolean {
        val cookie = CookieManager.getInstance().getCookie(AppShellConfig.baseUrl).orEmpty()
        // Without a cookie for the base URL there is no session to send, so the user is treated as
        // signed out and no request is made.
        if (cookie.isBlank()) {
            prefs(context).edit().putBoolean(KEY_SESSION_AVAILABLE, false).apply()
            publishNativeSurfaces(context)
            return false
        }

        // This wide fixed range asks the API for every event; the upcoming and canceled filtering
        // happens locally.
        val start = "1970-01-01T00:00:00"
        val end = "2100-12-31T23:59:59"
        val endpoint = (
            AppShellConfig.eventsApiUrl +
                "?start=" + urlEncode(start) +
                "&end=" + urlEncode(end) +
                "&include_canceled=1"
        )

        val connection = (URL(endpoint).openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("X-DORTAVO-Client", "android_app")

            // Only 401 and 403 clear the session flag. Other non-2xx codes return false and leave
            // both the flag and the cache as they were.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED,
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    prefs(context).edit().putBoolean(KEY_SESSION_AVAILABLE, false).apply()
                    publishNativeSurfaces(context)
                    false
                }
                in 200..299 -> {
                    // A body that is not a JSON array makes saveFromCalendarEventsJson throw, and
                    // the catch below turns that into false.
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    saveFromCalendarEventsJson(context, body)
                    true
                }
                else -> false
            }
        } catch (_: Throwable) {
            false
        } finally {
            connection.disconnect()
        }
    }

    fun formatOfflineSummary(context: Context): String {
        val snapshot = read(context)
        // Returns nothing while signed out, even if appointments from an earlier session are still
        // stored.
        if (!snapshot.sessionAvailable || snapshot.appointments.isEmpty()) {
            return ""
        }

        // At most three appointments, already in start order, one per line.
        val lines = snapshot.appointments
            .take(3)
            .map { it.offlineLine() }

        val savedAt = snapshot.savedAtLabel()
        return buildString {
            if (savedAt.isNotBlank()) {
                appendLine(context.getString(R.string.offline_cache_saved_at, savedAt))
            }
            append(lines.joinToString("\n"))
        }
    }

    /**
     * Answers a calendar/api_events.php request from the cached events file, filtered by the
     * request's start, end, child_id and include_canceled parameters. Returns null when the
     * request doesn't target that endpoint or no usable cache exists.
     */
    fun filteredEventsJson(context: Context, rawUrl: String?): String? {
        // Any failure to parse the URL, and a null URL (treated as empty), both end with null
        // here.
        val uri = runCatching { Uri.parse(rawUrl.orEmpty()) }.getOrNull() ?: return null
        if (uri.host != AppShellConfig.allowedHost || uri.path != "/calendar/api_events.php") return null

        val sourceFile = eventsCacheFile(context)
        // Without a file saved by saveFromCalendarEventsJson there is nothing to answer from.
        if (!sourceFile.isFile) return null

        val start = uri.getQueryParameter("start")?.let { parseLocalDateTime(it) }
        val end = uri.getQueryParameter("end")?.let { parseLocalDateTime(it) }
        // Zero, negative or non-numeric child_id values switch the child filter off.
        val childId = uri.getQueryParameter("child_id")?.toIntOrNull()?.takeIf { it > 0 }
        // Canceled events are included only when the parameter is exactly "1".
        val includeCanceled = uri.getQueryParameter("include_canceled") == "1"

        val source = runCatching { JSONArray(sourceFile.readText()) }.getOrNull() ?: return null
        val filtered = JSONArray()

        for (index in 0 until source.length()) {
            val event = source.optJSONObject(index) ?: continue
            val eventStart = parseLocalDateTime(event.optString("start")) ?: continue
            // An event with no usable end is treated as an instant at its start.
            val eventEnd = parseLocalDateTime(event.optString("end")) ?: eventStart

            // Overlap test with exclusive bounds: with start 10:00, an event running 09:00–10:00
            // is excluded because its end is not after the start.
            if (start != null && !eventEnd.isAfter(start)) continue
            if (end != null && !eventStart.isBefore(end)) continue

            val props = event.optJSONObject("extendedProps") ?: JSONObject()
            if (!includeCanceled && props.optBoolean("is_canceled", false)) continue
            if (childId != null && !matchesChildFilter(props, childId)) continue

            filtered.put(event)
        }

        return filtered.toString()
    }

    /**
     * Throws JSONException when the text is not an array; saveFromCalendarEventsJson depends on
     * this to leave the cache untouched.
     */
    private fun parseAppointments(json: String): List<CachedAppointment> {
        val array = JSONArray(json)
        val now = LocalDateTime.now(zone)
        val appointments = ArrayList<CachedAppointment>()

        for (index in 0 until array.length()) {
            val event = array.optJSONObject(index) ?: continue
            val item = event.toCachedAppointment(now) ?: continue
            appointments.add(item)
        }

        // Unparseable starts sort last via LocalDateTime.MAX, and only the first ten are kept.
        return appointments
            .sortedBy { parseLocalDateTime(it.startIso) ?: LocalDateTime.MAX }
            .take(MAX_APPOINTMENTS)
    }

    /**
     * Returns null for canceled events, events without a start, dates that can't be parsed, and
     * events that ended before now.
     */
    private fun JSONObject.toCachedAppointment(now: LocalDateTime): CachedAppointment? {
        val props = optJSONObject("extendedProps") ?: JSONObject()
        if (props.optBoolean("is_canceled", false)) {
            return null
        }

        val startIso = optString("start").takeIf { it.isNotBlank() } ?: return null
        val endIso = optString("end").takeIf { it.isNotBlank() } ?: startIso
        // The start date is used when the end can't be parsed, so an event with a bad end stays
        // listed until its start passes.
        val endDate = parseLocalDateTime(endIso) ?: parseLocalDateTime(startIso) ?: return null

        if (endDate.isBefore(now)) {
            return null
        }

        // ID precedence: primary_occ_id in extendedProps, then the top-level id, then
        // extendedProps.id; 0 means none, which buildOccurrenceUrl maps to the plain calendar URL.
        val primaryId = props.optFlexibleLong("primary_occ_id")
            ?: optFlexibleLong("id")
            ?: props.optFlexibleLong("id")
            ?: 0L

        val occIds = props.optJSONArray("occ_ids")?.toLongList().orEmpty()
        val childNames = props.optJSONArray("child_names")?.toStringList().orEmpty()
        // Child names win over the event title; "Termin" is used when both are blank.
        val rawTitle = childNames.joinToString(", ").ifBlank { optString("title").trim() }.ifBlank { "Termin" }
        val parent = props.optString("parent_name").trim()
        val metaParts = ArrayList<String>()

        if (props.optBoolean("is_makeup", false)) metaParts.add("Nachholtermin")
        if (props.optBoolean("is_locked", false)) metaParts.add("fixiert")
        if (props.optBoolean("is_modified", false)) metaParts.add("geändert")
        // The label "Ursprung" is never shown as a subtitle part.
        props.optString("label").trim().takeIf { it.isNotBlank() && it != "Ursprung" }?.let { metaParts.add(it) }
        if (parent.isNotBlank()) metaParts.add(parent)

        return CachedAppointment(
            id = primaryId,
            title = rawTitle,
            startIso = startIso,
            endIso = endIso,
            url = buildOccurrenceUrl(primaryId, occIds),
            parent = parent,
            subtitle = metaParts.distinct().joinToString(" · ")
        )
    }

    /**
     * Reads the keys written by toJson; a missing url falls back to the calendar page.
     */
    private fun JSONObject.toAppointment(): CachedAppointment {
        return CachedAppointment(
            id = optLong("id", 0L),
            title = optString("title"),
            startIso = optString("start"),
            endIso = optString("end"),
            url = optString("url", AppShellConfig.calendarUrl),
            parent = optString("parent"),
            subtitle = optString("subtitle")
        )
    }

    private fun CachedAppointment.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("title", title)
            .put("start", startIso)
            .put("end", endIso)
            .put("url", url)
            .put("parent", parent)
            .put("subtitle", subtitle)
    }

    /**
     * A group is added only for more than one distinct positive ID. For example, primaryId 5 with
     * occIds [5, 7, 7] gives "calendar/occurrence.php?occ_id=5&group=5%2C7" before normalization.
     */
    private fun buildOccurrenceUrl(primaryId: Long, occIds: List<Long>): String {
        if (primaryId <= 0L) {
            return AppShellConfig.calendarUrl
        }
        val group = occIds
            .filter { it > 0L }
            .distinct()
            .takeIf { it.size > 1 }
            ?.joinToString(",")

        val target = buildString {
            append("calendar/occurrence.php?occ_id=")
            append(primaryId)
            if (group != null) {
                append("&group=")
                append(urlEncode(group))
            }
        }

        return AppNavigation.normalizeTargetUrl(target)
    }

    private fun publishNativeSurfaces(context: Context) {
        AppShortcuts.update(context)
        NextAppointmentWidgetProvider.updateAll(context)
    }

    private fun eventsCacheFile(context: Context): File {
        return File(context.applicationContext.filesDir, EVENTS_CACHE_FILE)
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Spaces become "T" so SQL-style timestamps parse, and take(19) drops fractional seconds or
     * offset suffixes. Values without seconds still parse, but date-only values return null.
     */
    private fun parseLocalDateTime(value: String): LocalDateTime? {
        val normalized = value.trim().replace(" ", "T").take(19)
        return try {
            LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    private fun formatDate(value: String, formatter: DateTimeFormatter): String {
        val parsed = parseLocalDateTime(value) ?: return value
        return parsed.format(formatter)
    }

    /**
     * Accepts JSON numbers (decimals are truncated) or numeric strings; JSON null and other types
     * give null.
     */
    private fun JSONObject.optFlexibleLong(key: String): Long? {
        if (!has(key)) return null
        return when (val raw = opt(key)) {
            is Number -> raw.toLong()
            is String -> raw.trim().toLongOrNull()
            else -> null
        }
    }

    private fun JSONArray.toLongList(): List<Long> {
        val out = ArrayList<Long>()
        for (index in 0 until length()) {
            val value = when (val raw = opt(index)) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            }
            if (value != null) out.add(value)
        }
        return out
    }

    private fun JSONArray.toStringList(): List<String> {
        val out = ArrayList<String>()
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotBlank()) out.add(value)
        }
        return out
    }

    /**
     * An event matches if the ID is in child_ids or equals the single child_id field.
     */
    private fun matchesChildFilter(props: JSONObject, childId: Int): Boolean {
        val childIds = props.optJSONArray("child_ids")?.toLongList().orEmpty()
        if (childIds.any { it == childId.toLong() }) return true
        return props.optFlexibleLong("child_id") == childId.toLong()
    }

    /**
     * Form encoding, so ":" in the timestamps becomes "%3A" and spaces become "+".
     */
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

}
