/*
 * Checks AppNavigation's URL rules. These cover which part of a launch intent wins, how targets
 * are rewritten onto the portal's HTTPS origin, how a push payload picks its target, and which
 * action label a payload gets.
 */
package de.dortavo.companion

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    @Test
    fun launchUrlsPreferDataThenUrlThenRouteAndAlwaysStayOnThePortal() {
        val intent = Intent().putExtra(AppNavigation.EXTRA_ROUTE, "calendar/preview.php")
        assertEquals(AppShellConfig.calendarUrl, AppNavigation.resolveLaunchUrl(intent))
        intent.putExtra(AppNavigation.EXTRA_URL, "/request/manage.php")
        assertEquals(AppShellConfig.requestsUrl, AppNavigation.resolveLaunchUrl(intent))
        // Data outranks both extras. The http scheme becomes https, and id is renamed occ_id and
        // moved behind the rest of the query, so id=7&view=day becomes view=day&occ_id=7.
        intent.data = Uri.parse("http://app.schedule-portal.example/calendar/occurrence.php?id=7&view=day")
        assertEquals(
            "https://app.schedule-portal.example/calendar/occurrence.php?view=day&occ_id=7",
            AppNavigation.resolveLaunchUrl(intent),
        )
        // When occ_id is already present, id is left alone and the parameter order is kept.
        assertEquals(
            "https://app.schedule-portal.example/calendar/occurrence.php?occ_id=3&id=9",
            AppNavigation.normalizeTargetUrl("/calendar/occurrence.php?occ_id=3&id=9"),
        )
        // A host other than the portal is never opened; it collapses to the base URL.
        assertEquals(AppShellConfig.baseUrl, AppNavigation.normalizeTargetUrl("https://elsewhere.example/calendar/"))

        // A URL extra made only of whitespace counts as no target, and the launch URL is the base
        // URL.
        val blank = Intent().putExtra(AppNavigation.EXTRA_URL, "  ")
        assertFalse(AppNavigation.hasExplicitTarget(blank))
        assertEquals(AppShellConfig.baseUrl, AppNavigation.resolveLaunchUrl(blank))
        assertTrue(AppNavigation.isCalendarUrl(AppShellConfig.appointmentsUrl))
        assertTrue(AppNavigation.isAuthUrl(AppShellConfig.loginUrl))
    }

    @Test
    fun pushPayloadsPickTheirTargetAndContextualLabel() {
        val context = RuntimeEnvironment.getApplication()
        // A link in the payload outranks a route.
        assertEquals(
            AppShellConfig.rulesUrl,
            AppNavigation.targetUrlFromPayload(mapOf("link" to "/rule/index.php", "route" to "calendar/preview.php")),
        )
        // With no link or route, a type together with occ_id builds the occurrence page.
        assertEquals(
            "${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=9",
            AppNavigation.targetUrlFromPayload(mapOf("type" to "Termin", "occ_id" to "9")),
        )
        // A reference that cannot be used falls back to the given default. With no default, as in
        // the next case, the base URL is returned.
        assertEquals(
            AppShellConfig.calendarUrl,
            AppNavigation.targetUrlFromPayload(mapOf("type" to "occurrence", "ref_id" to "x"), AppShellConfig.calendarUrl),
        )
        assertEquals(AppShellConfig.baseUrl, AppNavigation.targetUrlFromPayload(mapOf("type" to "request")))

        fun label(vararg data: Pair<String, String>) = AppNavigation.contextualActionLabel(context, mapOf(*data))
        // The event key outranks the reference type when choosing the label, and a payload with no
        // fields gets the generic open label.
        assertEquals("Änderung ansehen", label("event_key" to "occurrence_changed", "event_ref_type" to "request"))
        assertEquals("Antrag ansehen", label("event_ref_type" to "request"))
        assertEquals("Termin ansehen", label("event_key" to "calendar_new"))
        assertEquals("Öffnen", label())
    }
}
