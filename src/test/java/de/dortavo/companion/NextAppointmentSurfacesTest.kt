/*
 * Checks the home-screen surfaces fed by the calendar cache: the widget's three states, the
 * dynamic shortcut's target and label, and the static shortcuts declared in XML. Each state is set
 * up by changing the cache through CalendarCacheRepository and then asking the surface to redraw.
 */
package de.dortavo.companion

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.ShortcutManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.xmlpull.v1.XmlPullParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextAppointmentSurfacesTest : AppTestSupport() {
    /**
     * Appointment 11 comes next in the fixture. Its group parameter lists 11 and 14, with the
     * comma percent-encoded as %2C.
     */
    private val nextUrl = "${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=11&group=11%2C14"

    @Test
    fun theWidgetDrawsLoggedOutEmptyAndNextAppointmentStatesAndOpensTheirPage() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Binds widget id 7 to the provider, so updateAll has an instance to draw.
        widgets.bindAppWidgetId(7, ComponentName(app, NextAppointmentWidgetProvider::class.java))

        // Redraws every widget, checks the date line, then clicks the widget and checks the URL of
        // the activity it starts.
        fun showsAndOpens(date: String, url: String) {
            NextAppointmentWidgetProvider.updateAll(app)
            val view = widgets.getViewFor(7)
            assertEquals(date, view.requireViewById<TextView>(R.id.widgetDate).text.toString())
            view.performClick()
            assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        }

        // With no session, the widget asks the user to open the app and leads to the base URL.
        showsAndOpens(app.getString(R.string.widget_open_app), AppShellConfig.baseUrl)
        CalendarCacheRepository.updateSessionFromUrl(app, AppShellConfig.dashboardUrl)
        // A session with no appointments shows the empty text and opens the calendar.
        showsAndOpens(app.getString(R.string.widget_empty), AppShellConfig.calendarUrl)
        CalendarCacheRepository.saveFromCalendarEventsJson(app, portalEvents)
        // Once events are cached, the date line shows the next appointment's day, date and time,
        // and a click opens its occurrence page.
        showsAndOpens("Di., 03.03. 17:00", nextUrl)
        assertEquals("Mia, Ben", widgets.getViewFor(7).requireViewById<TextView>(R.id.widgetTitle).text.toString())
    }

    @Test
    fun theShortcutOpensTheNextAppointmentOrElseTheCalendar() {
        fun shortcut() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
        // With an empty cache, the shortcut falls back to the calendar page and the generic long
        // label.
        AppShortcuts.update(app)
        assertEquals(AppShellConfig.calendarUrl, shortcut().intent!!.dataString)
        assertEquals(app.getString(R.string.shortcut_next_appointment_long), shortcut().longLabel.toString())

        CalendarCacheRepository.saveFromCalendarEventsJson(app, portalEvents)
        // Saving events moves the shortcut to the next appointment, and its date goes into the
        // long label.
        assertEquals(nextUrl, shortcut().intent!!.dataString)
        assertEquals("Nächster Termin: Di., 03.03. 17:00", shortcut().longLabel.toString())
    }

    @Test
    fun theStaticShortcutsOpenHomeCalendarAndRequests() {
        // Walks the shortcuts XML and collects the android:data attribute of every intent tag, in
        // document order. The order is part of the assertion.
        val xml = app.resources.getXml(R.xml.shortcuts)
        val targets = mutableListOf<String>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                targets += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "data")
            }
        }
        assertEquals(listOf(AppShellConfig.baseUrl, AppShellConfig.calendarUrl, AppShellConfig.requestsUrl), targets)
    }
}
