/*
 * Runs the jobs that reach the portal against a PortalStub started for each test: the calendar
 * cache worker, the offline mirror worker, and the push token registrar. Each test begins with all
 * work cancelled and the network online. A session exists only once the stub's session cookie is
 * set on the base URL. Workers run synchronously through AppTestSupport.worker, and the
 * registrar's queue is drained by reflection before asserting.
 */
package de.dortavo.companion

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.PortalStub

/** The jobs that talk to the portal, against the stand-in in stubs/ (see README.md). */
@RunWith(RobolectricTestRunner::class)
class PortalSyncTest : AppTestSupport() {
    private lateinit var portal: PortalStub

    @Before
    fun startPortal() {
        // Cancels the work left by application start and waits for the cancellation, so only the
        // work a test creates remains.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        portal = PortalStub.start(Path.of("stubs"))
        setOnline(true)
    }

    @After
    fun stopPortal() = portal.stop()

    /**
     * By default this sets the stub's session cookie with session s1, whose registered tokens the
     * last test reads back.
     */
    private fun logIn(cookie: String = "${PortalStub.SESSION_COOKIE}=s1") =
        CookieManager.getInstance().setCookie(AppShellConfig.baseUrl, cookie)

    @Test
    fun theCalendarWorkerFillsTheCacheFromThePortalAndA401EndsTheSession() {
        logIn()
        // With a session, the worker succeeds and the cache holds appointments 11 and 12, with the
        // next appointment's title and subtitle taken from the fixture.
        assertEquals(Result.success(), worker<CalendarCacheSyncWorker>().doWork())
        val snapshot = CalendarCacheRepository.read(app)
        assertTrue(snapshot.sessionAvailable)
        assertEquals(listOf(11L, 12L), snapshot.appointments.map { it.id })
        assertEquals("Mia, Ben", snapshot.nextAppointment!!.title)
        assertEquals("Anna", snapshot.nextAppointment!!.subtitle)

        // Swaps the session for an unrelated cookie. The portal's 401 then makes the worker mark
        // the session unavailable.
        CookieManager.getInstance().removeAllCookies(null)
        logIn("theme=dark")
        worker<CalendarCacheSyncWorker>().doWork()
        assertFalse(CalendarCacheRepository.read(app).sessionAvailable)
    }

    @Test
    fun theMirrorWorkerStoresWhatThePortalPagesReachAndTheAppServesItOffline() {
        logIn()
        val seed = "${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=99"
        // The mirror worker starts from an occurrence URL as its seed. The checks that follow run
        // offline, so only stored copies can answer.
        worker<OfflineMirrorSyncWorker>(workDataOf(OfflineMirrorSyncScheduler.KEY_SEED_URL to seed)).doWork()
        setOnline(false)

        fun cached(url: String) = OfflineMirrorRepository.cachedResponseFor(app, url)
        // Pages, stylesheets and images the crawl reached are stored with their MIME types, as is
        // the seed.
        assertTrue(cached(AppShellConfig.dashboardUrl)!!.data.reader().readText().contains("<h1>Übersicht</h1>"))
        assertEquals("text/css", cached("${AppShellConfig.baseUrl}css/app.css")!!.mimeType)
        assertEquals("image/png", cached("${AppShellConfig.baseUrl}img/bg.png")!!.mimeType)
        assertNotNull(cached("${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=11&group=11%2C14"))
        assertNotNull(cached(seed))
        // Logout, login, single sign-on and off-portal URLs are never stored.
        assertNull(cached("${AppShellConfig.baseUrl}auth/logout.php"))
        assertNull(cached(AppShellConfig.loginUrl))
        assertNull(cached("${AppShellConfig.baseUrl}auth/sso.php"))
        assertNull(cached("https://elsewhere.example/help"))

        // A new activity, offline, serves the mirrored calendar page with the X-Dortavo-Offline
        // header set to 1.
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().requireViewById<WebView>(R.id.webView)
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(AppShellConfig.calendarUrl))!!
        assertEquals("1", page.responseHeaders["X-Dortavo-Offline"])
        assertTrue(page.data.reader().readText().contains("<h1>Kalender</h1>"))

        // With the stub stopped, a refresh that resets the mirror returns null and the mirror
        // stored earlier is kept.
        setOnline(true)
        portal.stop()
        assertNull(OfflineMirrorRepository.refreshBlocking(app, resetMirror = true))
        assertNotNull(cached(AppShellConfig.dashboardUrl))
    }

    /** Waits until the registrar's queue has run what was handed to it. */
    private fun awaitPushQueue() {
        // Reads the private static executor field, then waits for an empty task submitted after
        // the pending ones.
        val queue = NativePushRegistrar::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (queue.get(null) as ExecutorService).submit {}.get()
    }

    @Test
    fun aNewTokenIsRegisteredOnceAndOnlyWithASession() {
        val service = Robolectric.setupService(DortavoFirebaseMessagingService::class.java)
        // token-a arrives with no session and is never registered. token-b, delivered after login
        // and then synced again explicitly, leads to a single register call, and s1 ends up
        // holding only token-b.
        service.onNewToken("token-a")
        awaitPushQueue()
        logIn()
        service.onNewToken("token-b")
        NativePushRegistrar.syncSpecificToken(app, "token-b")
        awaitPushQueue()
        assertEquals(listOf("register:token-b"), portal.pushCalls)
        assertEquals(setOf("token-b"), portal.tokens["s1"])
    }
}
