/*
 * Drives MainActivity through Robolectric's activity controller and calls its WebViewClient
 * directly, playing the part of the web engine. The tests cover launch-URL and external-link
 * routing, retargeting by new intents, offline answers from the caches, the mirror refresh and
 * logout clearing, and the biometric lock from enabling to timed relocking. Extension properties
 * reach the WebView, its client, and the bridge registered under the interface name.
 */
package de.dortavo.companion

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestSupport() {
    /**
     * setup runs create, start, post-create, resume and visible, so onStart's lock check has
     * already run when it returns.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.webView get() = requireViewById<WebView>(R.id.webView)
    private val MainActivity.client get() = shadowOf(webView).webViewClient
    private val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("DortavoAndroid") as AndroidWebBridge
    private fun enqueuedWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    private fun MainActivity.visibility(id: Int) = requireViewById<View>(id).visibility

    @Test
    fun viewIntentOpensTheNormalisedPortalPageAndExternalLinksLeave() {
        val activity = launch(
            Intent(Intent.ACTION_VIEW, Uri.parse("http://app.schedule-portal.example/calendar/occurrence.php?id=7"))
        ).get()
        val webView = activity.webView
        // The http link arrives as https, with id renamed to occ_id.
        assertEquals("https://app.schedule-portal.example/calendar/occurrence.php?occ_id=7", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" " + AppShellConfig.userAgentSuffix))
        assertTrue(webView.settings.javaScriptEnabled)

        activity.client.onPageStarted(webView, AppShellConfig.calendarUrl, null)
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        assertFalse(activity.client.shouldOverrideUrlLoading(webView, request(AppShellConfig.requestsUrl)))
        // The external link is refused by the WebView and started as an activity with the same
        // URL.
        assertTrue(activity.client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/help")))
        assertEquals("https://elsewhere.example/help", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aNewIntentWithATargetRetargetsTheRunningActivity() {
        val controller = launch()
        assertEquals(AppShellConfig.baseUrl, shadowOf(controller.get().webView).lastLoadedUrl)
        // An intent built with a path retargets the running page; the bare intent after it has no
        // target and leaves the requests page loaded.
        controller.newIntent(AppNavigation.createViewIntent(app, "/request/manage.php", "widget"))
        assertEquals(AppShellConfig.requestsUrl, shadowOf(controller.get().webView).lastLoadedUrl)
        controller.newIntent(Intent(app, MainActivity::class.java))
        assertEquals(AppShellConfig.requestsUrl, shadowOf(controller.get().webView).lastLoadedUrl)
    }

    @Test
    fun offlineTheCachesAnswerWritesAreRefusedAndAFailedPageShowsTheCachedAppointments() {
        val activity = launch().get()
        // Caching events through the bridge also updates the single dynamic shortcut so it points
        // at the next appointment.
        activity.bridge.cacheCalendarEvents(portalEvents)
        val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        assertTrue(shortcut.intent!!.dataString!!.endsWith("occurrence.php?occ_id=11&group=11%2C14"))
        val webView = activity.webView

        // setOnline has not been called, and the non-null answer shows the activity treating
        // itself as offline. The far-future week holds only appointment 11.
        val events = activity.client.shouldInterceptRequest(
            webView, request("${AppShellConfig.eventsApiUrl}?start=2099-03-01T00:00:00&end=2099-03-08T00:00:00")
        )!!
        assertEquals("application/json", events.mimeType)
        val ids = Regex("\"id\": ?(\\d+)").findAll(events.data.reader().readText()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("11"), ids)

        // A POST is refused with status 503, and the body carries the blocked-write text.
        val write = activity.client.shouldInterceptRequest(webView, request(AppShellConfig.requestCreateUrl, "POST"))!!
        assertEquals(503, write.statusCode)
        assertTrue(write.data.reader().readText().contains(app.getString(R.string.offline_write_blocked)))
        // A page that neither the calendar cache nor the still-empty mirror holds is not
        // intercepted.
        assertNull(activity.client.shouldInterceptRequest(webView, request(AppShellConfig.protocolUrl)))

        // A main-frame host-lookup failure shows the panel. Offline, its text starts with the
        // offline title and includes the cached appointment's title.
        activity.client.onReceivedError(webView, request(AppShellConfig.protocolUrl), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertEquals(View.VISIBLE, activity.visibility(R.id.errorView))
        val text = activity.requireViewById<TextView>(R.id.offlineCacheText).text.toString()
        assertTrue(text.startsWith(app.getString(R.string.offline_unavailable_title)))
        assertTrue(text.contains("Mia, Ben"))

        // Once online, nothing is intercepted, not even cached events.
        setOnline(true)
        assertNull(activity.client.shouldInterceptRequest(webView, request(AppShellConfig.eventsApiUrl)))
    }

    @Test
    fun aFinishedPortalPageQueuesTheMirrorRefreshAndLogoutClearsMirrorAndCalendar() {
        setOnline(true)
        val activity = launch().get()
        activity.bridge.cacheCalendarEvents(portalEvents)
        // Writes a file into the mirror directory, so the later logout can be seen to delete it.
        val mirrored = File(app.cacheDir, "offline_mirror/page.body").apply { parentFile!!.mkdirs(); writeText("x") }

        // Online, a finished portal page enqueues the immediate mirror refresh. The periodic job
        // was already scheduled by onCreate.
        activity.client.onPageFinished(activity.webView, AppShellConfig.requestsUrl)
        assertEquals(1, enqueuedWork("dortavo_offline_mirror_periodic").size)
        assertEquals(1, enqueuedWork("dortavo_offline_mirror_refresh").size)
        assertEquals(View.GONE, activity.visibility(R.id.progressBar))

        // Logout deletes the mirrored file and also leaves the calendar cache empty and without a
        // session.
        activity.client.onPageFinished(activity.webView, "${AppShellConfig.baseUrl}auth/logout.php")
        assertFalse(mirrored.exists())
        assertTrue(CalendarCacheRepository.read(app).appointments.isEmpty())
        assertFalse(CalendarCacheRepository.read(app).sessionAvailable)
    }

    @Test
    fun theLockIsOnlyEnabledAfterASuccessfulPromptAndThenCoversTheAppUntilUnlocked() {
        val activity = launch().get()
        assertTrue(activity.bridge.isBiometricAvailable())
        assertEquals(View.GONE, activity.visibility(R.id.lockOverlay))

        // Enabling opens a prompt. Ending it with error 10 counts as a cancel: the setting stays
        // off and the cancel toast is shown.
        activity.bridge.setBiometricEnabled(true)
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "abgebrochen")
        idle()
        assertFalse(activity.bridge.isBiometricEnabled())
        assertEquals(app.getString(R.string.biometric_cancelled), ShadowToast.getTextOfLatestToast())

        // A successful prompt is the only way the setting turns on.
        activity.bridge.setBiometricEnabled(true)
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(activity.bridge.isBiometricEnabled())

        // A second activity starts with the lock enabled, so its start shows the overlay and
        // prompts at once.
        val controller = launch()
        val locked = controller.get()
        idle()
        assertEquals(View.VISIBLE, locked.visibility(R.id.lockOverlay))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(View.GONE, locked.visibility(R.id.lockOverlay))

        // Stops the activity, moves the background mark back by the given number of seconds, then
        // starts and resumes it again.
        fun returnAfter(seconds: Long) {
            controller.pause().stop()
            // The gate reads the wall clock, which Robolectric leaves running: move the mark back instead.
            app.getSharedPreferences("dortavo_biometric_gate", 0).edit()
                .putLong("background_at_ms", System.currentTimeMillis() - seconds * 1000).apply()
            controller.start().resume()
            idle()
        }
        // 29 s keeps the overlay hidden and 30 s shows it again, which puts the lock threshold at
        // 30 seconds.
        returnAfter(29)
        assertEquals(View.GONE, locked.visibility(R.id.lockOverlay))
        returnAfter(30)
        assertEquals(View.VISIBLE, locked.visibility(R.id.lockOverlay))

        // Disabling needs no prompt and takes effect at once.
        locked.bridge.setBiometricEnabled(false)
        assertFalse(BiometricGate.isEnabled(app))
    }
}
