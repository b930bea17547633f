/*
 * Hosts the portal in one WebView and keeps it usable offline and behind an optional biometric
 * lock. onCreate sets up the WebView, its bridge and the buttons, schedules the periodic mirror
 * sync, asks for notification permission, and loads the launch URL. onNewIntent moves the page
 * only when the intent names a target. PortalClient keeps portal links inside the WebView and
 * sends other links to an external activity. While offline it answers requests from the calendar
 * cache, then from the page mirror, and refuses writes. onStart and onStop bracket each foreground
 * period, which unlockedThisForeground and BiometricGate use to decide when to lock.
 */
package de.dortavo.companion

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import de.dortavo.companion.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set by a successful unlock or enable prompt and passed to BiometricGate.shouldAuthenticate
     * on every start. It is cleared whenever that call asks for a new unlock, so it covers one
     * foreground period at most.
     */
    private var unlockedThisForeground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        with(binding.webView) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Appends the configured suffix to the platform's default agent string instead of
            // replacing it. MainActivityTest checks that the string ends with a space followed by
            // the suffix.
            settings.userAgentString = "${settings.userAgentString} ${AppShellConfig.userAgentSuffix}"
            // The tests fetch the bridge by this same interface name. The bridge is built around
            // this activity.
            addJavascriptInterface(AndroidWebBridge(this@MainActivity), "DortavoAndroid")
            webViewClient = PortalClient()
        }
        // Hides the error panel before reloading. If the main frame fails again, onReceivedError
        // calls showError and the panel comes back.
        binding.retryButton.setOnClickListener {
            binding.errorView.visibility = View.GONE
            binding.webView.reload()
        }
        // Goes through onBackPressed, so the on-screen button also walks back through the web
        // history first.
        binding.backButton.setOnClickListener { onBackPressed() }
        // Tapping the overlay starts the prompt again. A cancelled prompt leaves the overlay up,
        // so this is the way back in.
        binding.lockOverlay.setOnClickListener { unlock() }

        OfflineMirrorSyncScheduler.schedulePeriodic(this)
        // Asks for POST_NOTIFICATIONS, with request code 1, only when AppNotifications reports
        // that posting is not yet allowed.
        if (!AppNotifications.canPostNotifications(this)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // AppNavigationTest fixes the order: intent data first, then the URL extra, then the route
        // extra. Any target off the portal resolves to the base URL.
        binding.webView.loadUrl(AppNavigation.resolveLaunchUrl(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent)
        // A plain launch intent leaves the current page as it is. Only an intent with an explicit
        // target loads a new page, as aNewIntentWithATargetRetargetsTheRunningActivity checks.
        if (AppNavigation.hasExplicitTarget(intent)) {
            binding.webView.loadUrl(AppNavigation.resolveLaunchUrl(intent))
        }
    }

    // onStart and onStop, not resume and pause: the prompt itself pauses the activity.
    override fun onStart() {
        super.onStart()
        // The overlay goes up before the prompt opens, so the content stays covered until
        // onSuccess in unlock hides it. A cancel leaves it covered.
        if (BiometricGate.shouldAuthenticate(this, unlockedThisForeground)) {
            unlockedThisForeground = false
            binding.lockOverlay.visibility = View.VISIBLE
            unlock()
        }
    }

    override fun onStop() {
        super.onStop()
        // Stores the time the app went to the background. In MainActivityTest, coming back 29 s
        // later keeps the overlay hidden, while 30 s brings it back.
        BiometricGate.markBackgrounded(this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        binding.errorView.visibility = View.GONE
        // Walks back through the WebView history and leaves the activity only when there is none.
        // The error panel is hidden in both cases.
        if (binding.webView.canGoBack()) binding.webView.goBack() else super.onBackPressed()
    }

    /**
     * Turning the lock off takes effect at once, with no prompt. Turning it on is stored only
     * after a successful prompt, which also sets unlockedThisForeground. After a cancel the
     * setting stays off and a toast says so; if biometrics are unavailable, the reason is shown as
     * a toast.
     */
    fun onBiometricSettingRequested(enabled: Boolean) {
        if (!enabled) {
            BiometricGate.setEnabled(this, false)
            toast(getString(R.string.biometric_disabled))
            return
        }
        BiometricGate.authenticate(
            this,
            getString(R.string.biometric_enable_prompt_title),
            getString(R.string.biometric_enable_prompt_subtitle),
            onSuccess = {
                BiometricGate.setEnabled(this, true)
                unlockedThisForeground = true
                toast(getString(R.string.biometric_enabled))
            },
            onCancel = { toast(getString(R.string.biometric_cancelled)) },
            onUnavailable = ::toast,
        )
    }

    /**
     * onSuccess is the only path that hides the lock overlay. A cancel does nothing, so the
     * overlay stays until it is tapped, and an unavailable sensor shows its message as a toast.
     */
    private fun unlock() {
        BiometricGate.authenticate(
            this,
            getString(R.string.biometric_unlock_prompt_title),
            getString(R.string.biometric_unlock_prompt_subtitle),
            onSuccess = {
                unlockedThisForeground = true
                binding.lockOverlay.visibility = View.GONE
            },
            onCancel = {},
            onUnavailable = ::toast,
        )
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Joins up to three blocks with blank lines. Online it uses the generic error title and body,
     * offline the offline title and body, and the cached calendar summary always follows. Blank
     * blocks, such as an empty summary, are dropped, so no empty gap is left.
     */
    private fun showError() {
        val online = OfflineMirrorRepository.isOnline(this)
        binding.offlineCacheText.text = listOf(
            getString(if (online) R.string.error_title else R.string.offline_unavailable_title),
            getString(if (online) R.string.error_body else R.string.offline_unavailable_body),
            CalendarCacheRepository.formatOfflineSummary(this),
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        binding.errorView.visibility = View.VISIBLE
    }

    private inner class PortalClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false lets the WebView load portal URLs itself. Any other URL goes to an
            // ACTION_VIEW activity and the WebView stays put; runCatching swallows the exception
            // if no app can handle the link.
            if (AppNavigation.isInternalAppUrl(request.url.toString())) return false
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            return true
        }

        // Offline, the portal is answered from the caches, and writes are refused.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val context = this@MainActivity
            // Online, returning null lets the WebView fetch everything normally.
            if (OfflineMirrorRepository.isOnline(context)) return null
            val url = request.url.toString()
            // Any method other than GET gets a 503 plain-text answer with the offline write
            // message. Cache-Control no-store keeps that refusal out of HTTP caches.
            if (!request.method.equals("GET", ignoreCase = true)) {
                val message = getString(R.string.offline_write_title) + "\n\n" + getString(R.string.offline_write_blocked)
                return WebResourceResponse(
                    "text/plain", "UTF-8", 503, "Offline", mapOf("Cache-Control" to "no-store"),
                    message.byteInputStream(),
                )
            }
            // The calendar cache is tried first and answers only when it yields JSON for this URL.
            // In MainActivityTest, a request for a one-week range returns just the appointment
            // inside that week.
            CalendarCacheRepository.filteredEventsJson(context, url)?.let {
                return WebResourceResponse("application/json", "UTF-8", it.byteInputStream())
            }
            // Falls back to the page mirror. A null result leaves the request to the WebView,
            // which offline then reports an error.
            return OfflineMirrorRepository.cachedResponseFor(context, url)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            binding.progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            val context = this@MainActivity
            binding.progressBar.visibility = View.GONE
            // Every finished page passes its URL to the calendar cache's session tracking, whether
            // or not the page is a calendar page.
            CalendarCacheRepository.updateSessionFromUrl(context, url)
            // The cache refresh is attempted only on calendar pages, and only if the cache counts
            // itself as stale.
            if (AppNavigation.isCalendarUrl(url)) CalendarCacheRepository.refreshIfStale(context)
            if (FirebasePushConfig.isConfigured) NativePushRegistrar.onPageVisible(context, url)
            // Logout clears the mirror; MainActivityTest also finds the calendar cache empty and
            // without a session afterwards. Other portal pages queue a mirror refresh seeded with
            // their URL, but only while online.
            if (AppNavigation.isLogoutUrl(url)) {
                OfflineMirrorRepository.clear(context)
            } else if (AppNavigation.isInternalAppUrl(url) && OfflineMirrorRepository.isOnline(context)) {
                OfflineMirrorSyncScheduler.refreshSoon(context, url)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures show the panel. A failing subresource, such as an image,
            // leaves the page as it is.
            if (request.isForMainFrame) showError()
        }
    }
}
