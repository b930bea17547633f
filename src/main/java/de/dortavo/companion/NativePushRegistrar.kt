/*
 * Registers this device's FCM push token with the web backend under the WebView's login session,
 * and unregisters it when an auth page is shown. onPageVisible is the per-page entry point: it
 * checks Firebase, then either unregisters or syncs. A sync is forced after an app update or when
 * the last successful sync is more than six hours old. All backend posts run on one single-thread
 * executor, so they run one at a time in the order they were queued. SharedPreferences keep the
 * last token, cookie hash, version code and sync time, so a repeat sync with the same token and
 * session is skipped.
 */
package de.dortavo.companion

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

internal object NativePushRegistrar {
  private const val PREFS_NAME = "dortavo_native_push"
  private const val TAG = "DortavoPush"
  private const val KEY_LAST_TOKEN = "last_token"
  private const val KEY_LAST_COOKIE_HASH = "last_cookie_hash"
  private const val KEY_LAST_APP_VERSION_CODE = "last_app_version_code"
  private const val KEY_LAST_SYNC_AT = "last_sync_at"
  /**
   * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
   */
  private const val REFRESH_INTERVAL_MS = 6L * 60L * 60L * 1000L

  private data class HttpJsonResponse(val code: Int, val body: String)

  /**
   * One background thread runs every register and unregister task, so their posts and preference
   * writes never overlap.
   */
  private val executor = Executors.newSingleThreadExecutor()

  fun onPageVisible(context: Context, url: String?) {
    if (!FirebaseBootstrap.initialize(context)) {
      return
    }
    if (shouldUnregister(url)) {
      unregisterCurrentToken(context)
      return
    }
    /**
     * Forcing skips the token and cookie-hash check in syncTokenToBackend, so the backend is
     * contacted even when nothing changed locally.
     */
    val force = shouldRefreshAfterAppUpdate(context) || shouldRefreshAfterSyncInterval(context)
    syncCurrentToken(context, force)
  }

  fun syncCurrentToken(context: Context, force: Boolean = false) {
    if (!FirebaseBootstrap.initialize(context)) {
      Log.w(TAG, "Firebase is not initialized; native push token sync skipped")
      return
    }
    // The token arrives later on the Task listener, and the post itself is then handed to the
    // executor.
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        Log.w(TAG, "Could not load FCM token", task.exception)
        return@addOnCompleteListener
      }
      val token = task.result ?: return@addOnCompleteListener
      syncTokenToBackend(context, token, force)
    }
  }

  /**
   * Sends the token the caller supplies without fetching one from Firebase; blank tokens are
   * ignored.
   */
  fun syncSpecificToken(context: Context, token: String, force: Boolean = false) {
    if (token.isBlank()) {
      return
    }
    syncTokenToBackend(context, token, force)
  }

  private fun syncTokenToBackend(context: Context, token: String, force: Boolean) {
    executor.execute {
      // Without a session cookie the backend has no user to attach the token to, so nothing is
      // sent and no state is saved.
      val cookies = CookieManager.getInstance().getCookie(AppShellConfig.baseUrl).orEmpty()
      if (cookies.isBlank()) {
        Log.d(TAG, "Native push registration skipped because no WebView session cookie is available")
        return@execute
      }

      // Only a hash of the cookie string is stored. A new session changes the hash and causes
      // re-registration even when the token is the same.
      val cookieHash = sha256(cookies)
      val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      if (!force &&
        prefs.getString(KEY_LAST_TOKEN, null) == token &&
        prefs.getString(KEY_LAST_COOKIE_HASH, null) == cookieHash
      ) {
        Log.d(TAG, "Native push registration already current")
        return@execute
      }

      val payload = JSONObject().apply {
        put("native_token", token)
        put("provider", "fcm")
        put("platform", "android")
        put("device_label", buildDeviceLabel())
        put("app_package", context.packageName)
      }

      // Network or I/O exceptions are logged and end the task without changing preferences, so the
      // next call tries again.
      val response = runCatching {
        postJson(
          targetUrl = AppShellConfig.pushRegisterUrl,
          body = payload,
          cookies = cookies,
        )
      }.getOrElse { error ->
        Log.w(TAG, "Native push registration request failed", error)
        return@execute
      }

      // State is saved only for HTTP 2xx with JSON "ok": true. On any other result the stored
      // values stay as they were, and the next page view retries.
      if (isOkJsonResponse(response)) {
        prefs.edit()
          .putString(KEY_LAST_TOKEN, token)
          .putString(KEY_LAST_COOKIE_HASH, cookieHash)
          .putLong(KEY_LAST_APP_VERSION_CODE, currentVersionCode(context))
          .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
          .apply()
        Log.d(TAG, "Native push registration refreshed")
      } else {
        Log.w(TAG, "Native push registration failed with HTTP ${response.code}: ${responseErrorHint(response)}")
      }
    }
  }

  private fun unregisterCurrentToken(context: Context) {
    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        return@addOnCompleteListener
      }
      val token = task.result ?: return@addOnCompleteListener
      executor.execute {
        val body = JSONObject().apply {
          put("native_token", token)
        }
        // Failures are swallowed here, so the preference cleanup below runs even when the request
        // failed.
        runCatching {
          val cookies = CookieManager.getInstance().getCookie(AppShellConfig.baseUrl)
          // Without cookies the post is still sent, just without a Cookie header.
          postJson(AppShellConfig.pushUnregisterUrl, body, cookies.orEmpty())
        }.onFailure { error ->
          Log.w(TAG, "Native push unregister request failed", error)
        }
        // Keep the last token but force a fresh registration on the next session.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
          .edit()
          .remove(KEY_LAST_COOKIE_HASH)
          .remove(KEY_LAST_APP_VERSION_CODE)
          .remove(KEY_LAST_SYNC_AT)
          .apply()
      }
    }
  }

  private fun postJson(targetUrl: String, body: JSONObject, cookies: String): HttpJsonResponse {
    val connection = URL(targetUrl).openConnection() as HttpURLConnection
    try {
      connection.requestMethod = "POST"
      // Redirects are not followed, so a 3xx comes back as its own status and isOkJsonResponse
      // rejects it.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 10_000
      connection.readTimeout = 10_000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("X-DORTAVO-Client", "android_app")
      if (cookies.isNotBlank()) {
        connection.setRequestProperty("Cookie", cookies)
      }

      OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
        writer.write(body.toString())
      }

      val status = connection.responseCode
      // For 4xx and 5xx the body is read from errorStream. If that stream is null, the body is an
      // empty string.
      val stream = if (status >= 400) connection.errorStream else connection.inputStream
      val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
      return HttpJsonResponse(status, response)
    } finally {
      connection.disconnect()
    }
  }

  private fun isOkJsonResponse(response: HttpJsonResponse): Boolean {
    // For example, a 302 or a 500 returns false before any parsing.
    if (response.code !in 200..299) {
      return false
    }
    return runCatching {
      // A body that is not a JSON object makes JSONObject throw, and it then counts as not ok.
      JSONObject(response.body).optBoolean("ok", false)
    }.getOrDefault(false)
  }

  private fun responseErrorHint(response: HttpJsonResponse): String {
    val parsedError = runCatching {
      JSONObject(response.body).optString("error", "")
    }.getOrDefault("")
    if (parsedError.isNotBlank()) {
      return parsedError
    }
    // Falls back to the first 120 characters of the raw body, or fixed text when the body is
    // blank.
    return response.body.take(120).ifBlank { "no JSON response" }
  }

  // Auth pages on the web app mean the session is ending or not yet established.
  private fun shouldUnregister(visibleUrl: String?): Boolean {
    val uri = visibleUrl
      ?.takeIf { it.isNotBlank() }
      ?.let { runCatching { Uri.parse(it) }.getOrNull() }
      ?: return false

    // Only pages on the app's own host count; pages on any other host never trigger an unregister.
    if (uri.host != AppShellConfig.allowedHost) {
      return false
    }

    val path = uri.path.orEmpty()
    // This is a prefix match on the path alone, so query strings do not affect it.
    return path.startsWith("/auth/login.php") ||
      path.startsWith("/auth/register.php") ||
      path.startsWith("/auth/register_email.php") ||
      path.startsWith("/auth/logout.php")
  }

  private fun buildDeviceLabel(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    // Example: a blank manufacturer and model "Pixel 7" give "Pixel 7". If both are blank, the
    // fixed fallback label is used.
    return listOf(manufacturer, model)
      .filter { it.isNotBlank() }
      .joinToString(" ")
      .ifBlank { "Android-Geraet" }
  }

  private fun shouldRefreshAfterAppUpdate(context: Context): Boolean {
    val lastVersionCode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getLong(KEY_LAST_APP_VERSION_CODE, -1L)
    // A missing key reads as -1. After a first run or an unregister, that forces a refresh.
    return lastVersionCode != currentVersionCode(context)
  }

  private fun shouldRefreshAfterSyncInterval(context: Context): Boolean {
    val lastSyncAt = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getLong(KEY_LAST_SYNC_AT, 0L)
    // A missing key reads as 0 and forces a refresh. Example: a sync 7 hours ago gives 25,200,000
    // > 21,600,000, so the result is true.
    return lastSyncAt <= 0L || System.currentTimeMillis() - lastSyncAt > REFRESH_INTERVAL_MS
  }

  private fun currentVersionCode(context: Context): Long {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 on, longVersionCode is used. Older releases only offer the int versionCode.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
  }
}
