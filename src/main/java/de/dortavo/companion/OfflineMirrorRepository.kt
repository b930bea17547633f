/*
 * Mirrors pages and assets of the app's own site into the app cache directory so that a WebView
 * can be served them offline. refreshBlocking crawls breadth-first from the configured seed URLs,
 * an optional extra URL and event-detail pages built from the calendar feed. Each page is
 * downloaded with the WebView's cookies, its body and JSON metadata are written under a SHA-256
 * file name, and links found in HTML and CSS are queued. cachedResponseFor hashes the same
 * normalized URL to read those files back. A reset builds into a staging directory that replaces
 * the active one only if at least one response was stored, and the last refresh time goes to
 * shared preferences.
 */
package de.dortavo.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object OfflineMirrorRepository {
    private const val TAG = "DortavoOffline"
    private const val PREFS_NAME = "dortavo_offline_mirror"
    private const val KEY_LAST_REFRESH_MS = "last_refresh_ms"
    /**
     * Caps the number of URLs taken off the queue, counting failed and skipped downloads as well
     * as stored ones.
     */
    private const val MAX_MIRROR_URLS = 25_000
    /**
     * Caps how many event-detail URLs a single calendar feed can contribute to the queue.
     */
    private const val MAX_EVENT_DETAIL_URLS = 20_000
    /**
     * Both timeouts apply per connection, so one slow URL can hold the crawl for roughly 35
     * seconds at most.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /**
     * visitedCount is the number of URLs taken from the queue, which can be higher than the number
     * actually stored.
     */
    data class MirrorSnapshot(
        val visitedCount: Int,
        val savedAtMs: Long,
    )

    /**
     * A single worker thread, so refreshes started through refreshAsync run one after another in
     * submission order rather than at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Captures the quoted value of an href, src or action attribute.
     */
    private val urlAttrRegex = Regex("""(?i)\b(?:href|src|action)=["']([^"'#]+)["']""")
    /**
     * Captures the whole srcset value; extractLinks splits it into individual URLs.
     */
    private val srcsetRegex = Regex("""(?i)\bsrcset=["']([^"']+)["']""")
    /**
     * The backreference makes the closing quote match the opening one, so url('a.png'),
     * url("a.png") and url(a.png) all yield a.png in group 2.
     */
    private val cssUrlRegex = Regex("""(?i)url\((['"]?)([^)'"]+)\1\)""")

    fun refreshAsync(
        context: Context,
        seedUrl: String? = null,
        resetMirror: Boolean = false,
    ) {
        /**
         * Only the application context is captured, so the queued task does not hold on to an
         * activity.
         */
        val appContext = context.applicationContext
        executor.execute {
            refreshBlocking(appContext, seedUrl, resetMirror)
        }
    }

    /**
     * Runs the crawl on the calling thread and returns null when offline or when nothing was
     * stored.
     */
    fun refreshBlocking(
        context: Context,
        seedUrl: String? = null,
        resetMirror: Boolean = false,
    ): MirrorSnapshot? {
        val appContext = context.applicationContext
        if (!isOnline(appContext)) return null

        // The WebView's cookie string for the site is sent with every request, so the mirror holds
        // what the signed-in WebView would see.
        val cookies = CookieManager.getInstance().getCookie(AppShellConfig.baseUrl)
        val targetRoot = prepareTargetRoot(appContext, resetMirror)
        val visited = linkedSetOf<String>()
        val queued = linkedSetOf<String>()
        val queue = ArrayDeque<String>()
        var storedCount = 0

        // Queues a mirrorable URL once, skipping anything already visited or pending.
        fun enqueue(rawUrl: String?) {
            val normalized = normalizeCacheUrl(rawUrl) ?: return
            if (!shouldMirror(normalized)) return
            if (normalized in visited || !queued.add(normalized)) return
            queue.addLast(normalized)
        }

        AppShellConfig.offlineSeedUrls.forEach(::enqueue)
        enqueue(seedUrl)

        // The calendar feed is fetched before the crawl starts, so that event pages join the queue
        // behind the seed URLs.
        fetchCalendarEventsJson(cookies)?.takeIf { it.isNotBlank() }?.let { calendarJson ->
            runCatching {
                // A failure to save the calendar cache is ignored and does not stop the mirror
                // refresh.
                CalendarCacheRepository.saveFromCalendarEventsJson(appContext, calendarJson)
            }
            extractOccurrenceUrls(calendarJson).forEach(::enqueue)
        }

        // Connectivity is checked again before each URL, so losing the network ends the crawl
        // early, and whatever was already stored is kept.
        while (queue.isNotEmpty() && visited.size < MAX_MIRROR_URLS && isOnline(appContext)) {
            val current = queue.removeFirst()
            queued.remove(current)
            // Makes sure each URL is fetched at most once per refresh, even if it somehow reaches
            // the queue again.
            if (!visited.add(current)) continue

            val result = download(current, cookies) ?: continue
            // Empty bodies are skipped, and so are redirects that end outside the mirrored host or
            // paths, because shouldMirror is applied to the final URL.
            if (result.code !in 200..299 || result.body.isEmpty() || !shouldMirror(result.finalUrl)) {
                continue
            }

            // Stored under the requested URL so that a later lookup for the link as written finds
            // it.
            storeResponse(targetRoot, current, result)
            storedCount++
            if (result.finalUrl != current) {
                // A redirect is also stored under its target, so a request for /a redirected to
                // /a/ can be answered offline for either URL.
                storeResponse(targetRoot, result.finalUrl, result)
            }

            if (result.isHtml()) {
                // Links are resolved against the final URL, so relative paths on a redirected page
                // point where the browser would resolve them.
                extractLinks(result.asText(), result.finalUrl).forEach(::enqueue)
            } else if (result.isCss()) {
                extractCssUrls(result.asText(), result.finalUrl).forEach(::enqueue)
            }
        }

        // If nothing was stored, the staging directory is discarded and the active mirror and
        // refresh timestamp stay as they were.
        if (storedCount == 0) {
            if (resetMirror) {
                targetRoot.deleteRecursively()
            }
            return null
        }

        // Without a reset the files were written straight into the active mirror, so there is
        // nothing to swap in.
        if (resetMirror) {
            activateStagedMirror(appContext, targetRoot)
        }

        val now = System.currentTimeMillis()
        prefs(appContext).edit().putLong(KEY_LAST_REFRESH_MS, now).apply()
        Log.d(TAG, "Offline mirror refreshed: ${visited.size} URLs")
        // The timestamp saved in preferences and the one returned are the same value.
        return MirrorSnapshot(visitedCount = visited.size, savedAtMs = now)
    }

    /**
     * Uses the same normalization and hashing as storeResponse, so a hit needs the URL to
     * normalize to exactly the stored string. Every hit is reported as 200 OK, whatever the
     * original response looked like.
     */
    fun cachedResponseFor(context: Context, rawUrl: String?): WebResourceResponse? {
        val normalized = normalizeCacheUrl(rawUrl) ?: return null
        if (!shouldMirror(normalized)) return null

        val key = sha256(normalized)
        val meta = File(activeCacheRoot(context), "$key.meta.json")
        val body = File(activeCacheRoot(context), "$key.body")
        // Both files must exist; a body without its metadata, or metadata without its body, counts
        // as a miss.
        if (!meta.isFile || !body.isFile) return null

        // A metadata file that cannot be parsed, or a body that cannot be opened, makes this
        // return null instead of throwing.
        return runCatching {
            val cacheMeta = readMeta(meta)
            WebResourceResponse(
                cacheMeta.mimeType,
                cacheMeta.charset,
                200,
                "OK",
                mutableMapOf(
                    "Cache-Control" to "no-store",
                    "X-Dortavo-Offline" to "1"
                ),
                body.inputStream().buffered(),
            )
        }.getOrNull()
    }

    /**
     * Removes both the active and the staging directory, and resets every preference in this file,
     * which here means the last refresh time.
     */
    fun clear(context: Context) {
        val appContext = context.applicationContext
        activeCacheRoot(appContext).deleteRecursively()
        stagingCacheRoot(appContext).deleteRecursively()
        prefs(appContext).edit().clear().apply()
    }

    /**
     * The network counts as online only if it reports both internet capability and validation; a
     * missing service, network or capability set gives false.
     */
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun fetchCalendarEventsJson(cookies: String?): String? {
        // Without a cookie string the feed is not requested at all, and no event pages are queued.
        if (cookies.isNullOrBlank()) return null
        // The very wide range asks the API for every event it has; urlEncode turns each colon into
        // %3A.
        val start = "1970-01-01T00:00:00"
        val end = "2100-12-31T23:59:59"
        val url = AppShellConfig.eventsApiUrl +
            "?start=${urlEncode(start)}" +
            "&end=${urlEncode(end)}" +
            "&include_canceled=1"
        val result = download(url, cookies) ?: return null
        // A 2xx response is not enough; the content type must also contain json, otherwise null is
        // returned.
        return if (result.code in 200..299 && result.mimeType.contains("json", ignoreCase = true)) {
            result.asText()
        } else {
            null
        }
    }

    private fun download(targetUrl: String, cookies: String?): DownloadResult? {
        // Redirects are followed on this connection, and connection.url below reports where they
        // ended.
        val connection = (URL(targetUrl).openConnection() as HttpURLConnection)
        return try {
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "*/*")
            if (!cookies.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", cookies)
            }
            connection.setRequestProperty("User-Agent", "Android ${AppShellConfig.userAgentSuffix}")
            connection.setRequestProperty("X-DORTAVO-Client", "android_app")

            // Reading responseCode performs the request; for a non-2xx status the body is never
            // read.
            val code = connection.responseCode
            if (code !in 200..299) return null
            val bytes = connection.inputStream.use { stream ->
                BufferedInputStream(stream).readBytes()
            }
            val rawContentType = connection.contentType.orEmpty()
            val mimeType = extractMimeType(rawContentType, targetUrl)
            val charsetName = extractCharset(rawContentType)
            // The status line shows up in headerFields under a null key, which is why null keys
            // are filtered out; repeated headers are joined with ", ".
            val headers = connection.headerFields
                .filterKeys { it != null }
                .mapValues { (_, values) -> values.joinToString(", ") }
            // If the final URL does not normalize to an internal URL, it is kept as it is, so the
            // mirror check rejects a redirect to another host.
            val finalUrl = normalizeCacheUrl(connection.url.toString()) ?: connection.url.toString()
            DownloadResult(
                requestUrl = targetUrl,
                finalUrl = finalUrl,
                code = code,
                mimeType = mimeType,
                charset = charsetName,
                headers = headers,
                body = bytes,
            )
        } catch (error: Throwable) {
            Log.d(TAG, "Mirror fetch failed for $targetUrl", error)
            null
        } finally {
            // Runs on success, failure and early return alike, releasing the connection.
            connection.disconnect()
        }
    }

    private fun storeResponse(root: File, rawUrl: String, response: DownloadResult) {
        val normalized = normalizeCacheUrl(rawUrl) ?: return
        // Creates the root if needed, since a directory deleted during the crawl would otherwise
        // make the writes fail.
        if (!root.exists()) root.mkdirs()
        val key = sha256(normalized)
        val body = File(root, "$key.body")
        val meta = File(root, "$key.meta.json")
        val cacheMeta = CacheMeta(
            url = normalized,
            mimeType = response.mimeType,
            charset = response.charset,
            savedAtMs = System.currentTimeMillis(),
        )
        // The body is written before the metadata; a lookup needs both files present to count as a
        // hit.
        body.writeBytes(response.body)
        meta.writeText(cacheMeta.toJson().toString())
    }

    /**
     * Defaults apply only to missing keys: without mime_type the entry is served as text/html, and
     * without charset as UTF-8.
     */
    private fun readMeta(file: File): CacheMeta {
        val json = JSONObject(file.readText())
        return CacheMeta(
            url = json.optString("url"),
            mimeType = json.optString("mime_type", "text/html"),
            charset = json.optString("charset", "UTF-8"),
            savedAtMs = json.optLong("saved_at_ms", 0L),
        )
    }

    private fun extractLinks(html: String, baseUrl: String): List<String> {
        val found = linkedSetOf<String>()
        urlAttrRegex.findAll(html).forEach { match ->
            normalizeDiscoveredUrl(baseUrl, match.groupValues[1])?.let(found::add)
        }
        // For a srcset of "a.jpg 1x, b.jpg 2x", each comma-separated part is trimmed and cut at
        // the first whitespace, giving a.jpg and b.jpg.
        srcsetRegex.findAll(html).forEach { match ->
            match.groupValues[1].split(',')
                .mapNotNull { candidate ->
                    candidate.trim().split(Regex("\\s+")).firstOrNull()
                }
                .forEach { candidate ->
                    normalizeDiscoveredUrl(baseUrl, candidate)?.let(found::add)
                }
        }
        // Inline style blocks and style attributes are searched for url(...) references as well.
        cssUrlRegex.findAll(html).forEach { match ->
            normalizeDiscoveredUrl(baseUrl, match.groupValues[2])?.let(found::add)
        }
        // The linked set removes duplicates while keeping the order of first appearance, so the
        // crawl order follows document order.
        return found.toList()
    }

    private fun extractCssUrls(css: String, baseUrl: String): List<String> {
        val found = linkedSetOf<String>()
        cssUrlRegex.findAll(css).forEach { match ->
            normalizeDiscoveredUrl(baseUrl, match.groupValues[2])?.let(found::add)
        }
        return found.toList()
    }

    /**
     * Any JSON parse failure makes this return an empty list, even if some URLs were already
     * collected.
     */
    private fun extractOccurrenceUrls(json: String): List<String> {
        return runCatching {
            val array = JSONArray(json)
            val urls = linkedSetOf<String>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val extendedProps = item.optJSONObject("extendedProps") ?: JSONObject()
                // Canceled events are fetched from the API but produce no detail page.
                if (extendedProps.optBoolean("is_canceled", false)) continue

                // The id is looked up in this order: extendedProps.primary_occ_id, the item's id,
                // then extendedProps.id; numbers and numeric strings both work. An item with none
                // of them is skipped.
                val primaryOccId = extendedProps.optFlexibleLong("primary_occ_id")
                    ?: item.optFlexibleLong("id")
                    ?: extendedProps.optFlexibleLong("id")
                    ?: continue
                if (primaryOccId <= 0L) continue

                val uri = Uri.parse("${AppShellConfig.baseUrl}calendar/occurrence.php")
                    .buildUpon()
                    .appendQueryParameter("occ_id", primaryOccId.toString())

                // For occ_ids [17, 18, 18, 0] this yields [17, 18]; a group parameter is added
                // only when more than one distinct positive id is left.
                val groupedOccIds = extendedProps.optJSONArray("occ_ids")
                    ?.toLongList()
                    .orEmpty()
                    .filter { it > 0L }
                    .distinct()

                if (groupedOccIds.size > 1) {
                    uri.appendQueryParameter("group", groupedOccIds.joinToString(","))
                }

                urls += uri.build().toString()
                if (urls.size >= MAX_EVENT_DETAIL_URLS) break
            }
            urls.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Fragment-only links and the javascript, mailto, tel and data schemes are dropped before
     * resolving, because they are never fetched.
     */
    private fun normalizeDiscoveredUrl(baseUrl: String, rawUrl: String): String? {
        val candidate = rawUrl.trim()
        if (candidate.isBlank()) return null
        if (candidate.startsWith("#") ||
            candidate.startsWith("javascript:", ignoreCase = true) ||
            candidate.startsWith("mailto:", ignoreCase = true) ||
            candidate.startsWith("tel:", ignoreCase = true) ||
            candidate.startsWith("data:", ignoreCase = true)
        ) {
            return null
        }
        // Relative links are resolved against the page URL, so "../img/a.png" on /x/y/page.php
        // becomes /x/img/a.png. A link that cannot be resolved yields null.
        val resolved = runCatching { URL(URL(baseUrl), candidate).toString() }.getOrNull()
        return normalizeCacheUrl(resolved)
    }

    private fun normalizeCacheUrl(rawUrl: String?): String? {
        if (!AppNavigation.isInternalAppUrl(rawUrl)) return null
        val normalized = AppNavigation.normalizeTargetUrl(rawUrl)
        // The fragment is dropped, so page#a and page#b map to the same cache key.
        return normalized.substringBefore('#')
    }

    private fun shouldMirror(url: String): Boolean {
        val uri = Uri.parse(url)
        val path = uri.path.orEmpty()
        // Only the allowed host is mirrored. The excluded paths below are matched as prefixes, so
        // every page under /billing/, for example, is skipped.
        if (uri.host != AppShellConfig.allowedHost) return false
        return !path.startsWith("/auth/logout.php") &&
            !path.startsWith("/billing/") &&
            !path.startsWith("/cron/") &&
            !path.startsWith("/mail/") &&
            !path.startsWith("/push/") &&
            !path.startsWith("/phpmyadmin/") &&
            !path.startsWith("/calendar/download_ics.php") &&
            !path.startsWith("/agreement/download.php") &&
            !path.startsWith("/protocol/file_download.php")
    }

    /**
     * The active mirror that cachedResponseFor reads from.
     */
    private fun activeCacheRoot(context: Context): File = File(context.cacheDir, "offline_mirror")

    private fun stagingCacheRoot(context: Context): File = File(context.cacheDir, "offline_mirror_staging")

    // A reset builds into a fresh staging directory so the active mirror stays usable until the refresh finishes.
    private fun prepareTargetRoot(context: Context, resetMirror: Boolean): File {
        val target = if (resetMirror) stagingCacheRoot(context) else activeCacheRoot(context)
        if (resetMirror) {
            target.deleteRecursively()
        }
        if (!target.exists()) {
            target.mkdirs()
        }
        return target
    }

    /**
     * Between deleting the active directory and moving the staged one into place, lookups miss. If
     * the rename fails, the staged files are copied over and the staging directory is then
     * removed.
     */
    private fun activateStagedMirror(context: Context, stagedRoot: File) {
        val activeRoot = activeCacheRoot(context)
        activeRoot.deleteRecursively()
        if (!stagedRoot.renameTo(activeRoot)) {
            stagedRoot.copyRecursively(activeRoot, overwrite = true)
            stagedRoot.deleteRecursively()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun sha256(input: String): String {
        // Each digest byte becomes two lowercase hex digits, so every URL maps to a 64-character
        // file name whatever its length.
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }
    }

    private fun extractMimeType(contentType: String, url: String): String {
        // For "text/html; charset=UTF-8" this yields text/html.
        val mime = contentType.substringBefore(';').trim().lowercase()
        if (mime.isNotBlank()) return mime
        // Without a content type, the last path segment without its query string is guessed from
        // its extension, falling back to text/html.
        return URLConnection.guessContentTypeFromName(url.substringAfterLast('/').substringBefore('?'))
            ?: "text/html"
    }

    private fun extractCharset(contentType: String): String {
        val marker = "charset="
        // The marker is searched case-insensitively, so "text/html; Charset=ISO-8859-1" yields
        // ISO-8859-1; if it is missing or empty, the result is UTF-8.
        val markerIndex = contentType.lowercase().indexOf(marker)
        if (markerIndex < 0) return "UTF-8"
        return contentType.substring(markerIndex + marker.length)
            .substringBefore(';')
            .trim()
            .ifBlank { "UTF-8" }
    }

    /**
     * An unknown or malformed charset name falls back to UTF-8 instead of throwing while decoding.
     */
    private fun charset(name: String): Charset = runCatching { Charset.forName(name) }
        .getOrDefault(Charsets.UTF_8)

    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun JSONObject.optFlexibleLong(key: String): Long? {
        // Accepts 42 or "42"; a double such as 42.9 is truncated to 42, and a non-numeric string
        // gives null.
        return when (val value = opt(key)) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    private fun JSONArray.toLongList(): List<Long> {
        val out = mutableListOf<Long>()
        for (index in 0 until length()) {
            // Entries that are neither numbers nor numeric strings are skipped silently.
            when (val value = opt(index)) {
                is Number -> out += value.toLong()
                is String -> value.toLongOrNull()?.let(out::add)
            }
        }
        return out
    }

    private data class CacheMeta(
        val url: String,
        val mimeType: String,
        val charset: String,
        val savedAtMs: Long,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("url", url)
            .put("mime_type", mimeType)
            .put("charset", charset)
            .put("saved_at_ms", savedAtMs)
    }

    private data class DownloadResult(
        val requestUrl: String,
        val finalUrl: String,
        val code: Int,
        val mimeType: String,
        val charset: String,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        /**
         * Decodes the body with the charset from the Content-Type header, or UTF-8 when it is
         * absent or unknown.
         */
        fun asText(): String = String(body, charset(charset))

        fun isHtml(): Boolean = mimeType.equals("text/html", ignoreCase = true)

        fun isCss(): Boolean = mimeType.equals("text/css", ignoreCase = true)
    }
}
