/*
 * Turns intent data, route strings and push payload maps into absolute https URLs on the one
 * allowed host, and answers which kind of app page a URL is. Every targeting path ends in
 * normalizeTargetUrl. That function falls back to AppShellConfig.baseUrl for a blank target, an
 * unparsable target or a foreign host. It also rewrites a legacy occurrence query. The view intent
 * builders normalize the URL again and wrap it for MainActivity. The label chooser reads the same
 * payload keys as targetUrlFromPayload, so it describes the same link.
 */
package de.dortavo.companion

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object AppNavigation {
    const val EXTRA_URL = "url"
    const val EXTRA_ROUTE = "route"
    const val EXTRA_SOURCE = "source"
    const val EXTRA_EVENT_KEY = "event_key"
    const val EXTRA_EVENT_REF_TYPE = "event_ref_type"
    const val EXTRA_EVENT_REF_ID = "event_ref_id"

    fun resolveLaunchUrl(intent: Intent?): String {
        // Priority is intent data URI, then the url extra, then the route extra. Blank values are
        // skipped, and with none the base URL results.
        val explicit = intent?.dataString?.takeIf { it.isNotBlank() }
            ?: intent?.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() }
            ?: intent?.getStringExtra(EXTRA_ROUTE)?.takeIf { it.isNotBlank() }
        return normalizeTargetUrl(explicit)
    }

    fun hasExplicitTarget(intent: Intent?): Boolean {
        // Applies the same three sources as resolveLaunchUrl, so true here means resolveLaunchUrl
        // did not just fall back to a missing target.
        return intent?.dataString.isNullOrBlank().not() ||
            intent?.getStringExtra(EXTRA_URL).isNullOrBlank().not() ||
            intent?.getStringExtra(EXTRA_ROUTE).isNullOrBlank().not()
    }

    fun normalizeTargetUrl(rawTarget: String?): String {
        val trimmed = rawTarget?.trim().orEmpty()
        if (trimmed.isBlank()) {
            return AppShellConfig.baseUrl
        }

        // Absolute http(s) URLs pass through; anything else is joined to baseUrl, so "/calendar/x"
        // and "calendar/x" both become baseUrl + "calendar/x".
        val candidate = when {
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("/") -> "${AppShellConfig.baseUrl}${trimmed.removePrefix("/")}"
            else -> "${AppShellConfig.baseUrl}$trimmed"
        }

        val uri = runCatching { Uri.parse(candidate) }.getOrNull() ?: return AppShellConfig.baseUrl
        // The host check also catches absolute links to other sites, which are replaced by the
        // base URL rather than opened.
        if (uri.host != AppShellConfig.allowedHost) {
            return AppShellConfig.baseUrl
        }

        // http links to the allowed host are upgraded to https here.
        val normalizedScheme = uri.buildUpon().scheme("https").build()
        return normalizeOccurrenceQuery(normalizedScheme).toString()
    }

    /**
     * Explicit link keys win over route keys, which win over an entity reference; each group takes
     * its first non-blank key.
     */
    fun targetUrlFromPayload(data: Map<String, String>, fallbackUrl: String? = null): String {
        firstPresent(
            data,
            "url",
            "link",
            "target_url",
        )?.let { return normalizeTargetUrl(it) }

        firstPresent(
            data,
            "route",
            "path",
        )?.let {
            return normalizeTargetUrl(it)
        }

        val refType = firstPresent(data, "event_ref_type", "type", "ref_type").orEmpty().lowercase()
        // A missing or non-numeric id becomes 0, which fails every refId > 0 test below. For
        // example, {"type":"request","ref_id":"42"} yields requestsUrl#req-42.
        val refId = firstPresent(data, "event_ref_id", "entity_id", "ref_id", "occ_id", "request_id")?.toLongOrNull() ?: 0L
        return when {
            refType.contains("request") && refId > 0L -> normalizeTargetUrl("${AppShellConfig.requestsUrl}#req-$refId")
            // Both "occurrence" and "termin" reference types open the same occurrence page, with
            // the id as occ_id.
            refType.contains("occurrence") && refId > 0L -> normalizeTargetUrl("${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=$refId")
            refType.contains("termin") && refId > 0L -> normalizeTargetUrl("${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=$refId")
            fallbackUrl.isNullOrBlank().not() -> normalizeTargetUrl(fallbackUrl)
            else -> AppShellConfig.baseUrl
        }
    }

    fun contextualActionLabel(context: Context, data: Map<String, String>): String {
        // Because "type" is a fallback for both the event key here and the ref type in
        // targetUrlFromPayload, the label and the link can be driven by the same field.
        val eventKey = firstPresent(data, "event_key", "type").orEmpty().lowercase()
        val refType = firstPresent(data, "event_ref_type", "ref_type").orEmpty().lowercase()
        return when {
            // Change events are tested first, so a changed request gets the change label rather
            // than the request label.
            eventKey.contains("change") || eventKey.contains("changed") -> context.getString(R.string.notification_action_view_change)
            refType.contains("request") || eventKey.contains("request") -> context.getString(R.string.notification_action_view_request)
            refType.contains("occurrence") || refType.contains("termin") || eventKey.contains("occurrence") || eventKey.contains("calendar") -> context.getString(R.string.notification_action_view_appointment)
            else -> context.getString(R.string.notification_action_open)
        }
    }

    fun createViewIntent(context: Context, url: String, source: String): Intent {
        val targetUrl = normalizeTargetUrl(url)
        return Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl), context, MainActivity::class.java).apply {
            putExtra(EXTRA_URL, targetUrl)
            putExtra(EXTRA_SOURCE, source)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity instance is reused and
            // receives the intent instead of a new copy being stacked.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }

    fun createViewPendingIntent(context: Context, url: String, source: String, requestCode: Int): PendingIntent {
        return PendingIntent.getActivity(
            context,
            requestCode,
            createViewIntent(context, url, source),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun isInternalAppUrl(url: String?): Boolean {
        // Null becomes an empty string, whose parsed host is null, so it counts as not internal.
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
        return uri.host == AppShellConfig.allowedHost
    }

    fun isAuthUrl(url: String?): Boolean {
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
        if (uri.host != AppShellConfig.allowedHost) return false
        val path = uri.path.orEmpty()
        // Only the host and path prefix are checked, so query strings on these pages still match.
        return path.startsWith("/auth/login.php") ||
            path.startsWith("/auth/register.php") ||
            path.startsWith("/auth/register_email.php") ||
            path.startsWith("/auth/logout.php")
    }

    fun isLogoutUrl(url: String?): Boolean {
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
        return uri.host == AppShellConfig.allowedHost && uri.path.orEmpty().startsWith("/auth/logout.php")
    }

    fun isCalendarUrl(url: String?): Boolean {
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
        return uri.host == AppShellConfig.allowedHost && uri.path.orEmpty().startsWith("/calendar/")
    }

    private fun firstPresent(data: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            val value = data[key]?.trim()
            // The returned value is the trimmed one, so callers never see surrounding whitespace.
            if (value.isNullOrBlank().not()) return value
        }
        return null
    }

    // Rewrites a legacy "id" query parameter on occurrence links to "occ_id".
    private fun normalizeOccurrenceQuery(uri: Uri): Uri {
        // The exact path comparison only matches when baseUrl adds no path prefix before
        // /calendar/.
        if (uri.path != "/calendar/occurrence.php") {
            return uri
        }

        val legacyIdValue = uri.getQueryParameter("id")
        // The rewrite is skipped when there is no usable id or when occ_id is already set.
        if (legacyIdValue.isNullOrBlank() || uri.getQueryParameter("occ_id").isNullOrBlank().not()) {
            return uri
        }

        // The query is rebuilt so that all other parameters keep their values, including repeats,
        // while every "id" entry is dropped.
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { name ->
            if (name == "id") {
                return@forEach
            }
            uri.getQueryParameters(name).forEach { value ->
                builder.appendQueryParameter(name, value)
            }
        }
        // For example, occurrence.php?id=5&x=1 becomes occurrence.php?x=1&occ_id=5.
        builder.appendQueryParameter("occ_id", legacyIdValue)
        return builder.build()
    }
}
