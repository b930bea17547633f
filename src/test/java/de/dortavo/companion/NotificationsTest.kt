/*
 * Delivers push payloads to the messaging service as Firebase would, then inspects the posted
 * notifications, their actions and intents, the scheduled alarms, and the enqueued work. The tests
 * cover snoozing through remind-later and the alarm it sets, snoozing one of two notifications,
 * the actions and target of a request push, and payloads that post or refresh nothing.
 * Notification permission is granted before each test, so posting is never blocked by it.
 */
package de.dortavo.companion

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTestSupport() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /**
     * Each call sets up a new service instance and hands it a message whose data map is exactly
     * the given pairs.
     */
    private fun receive(vararg data: Pair<String, String>) = Robolectric.setupService(DortavoFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage.Builder("dortavo").setData(mapOf(*data)).build())

    /**
     * Counts the work under the calendar refresh's unique name; 0 means no refresh was queued.
     */
    private fun calendarRefreshes() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("dortavo_calendar_cache_refresh").get().size

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun remindLaterCancelsTheNotificationAndTheAlarmPostsTheReminder() {
        receive("title" to "Termin geändert", "body" to "Mia kommt später", "event_ref_type" to "occurrence", "event_ref_id" to "11")
        // Remind-later is the last action on the notification.
        val remindLater = notifications.allNotifications.single().actions.last()
        assertEquals(app.getString(R.string.notification_action_remind_later), remindLater.title)

        // Sending the action cancels the notification and sets an alarm about 30 minutes ahead.
        // The 29-to-30-minute window allows for the time the test itself takes.
        remindLater.actionIntent.send()
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)

        // Firing the alarm posts the reminder. Its title carries a prefix, only the open action is
        // offered, and it opens the occurrence page built from reference id 11.
        alarm.operation!!.send()
        idle()
        val reminder = notifications.allNotifications.single()
        assertEquals("Erinnerung: Termin geändert", reminder.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf(app.getString(R.string.notification_action_open)), reminder.actions.map { it.title.toString() })
        assertEquals(
            "${AppShellConfig.baseUrl}calendar/occurrence.php?occ_id=11",
            shadowOf(reminder.contentIntent).savedIntent.dataString,
        )
    }

    @Test
    fun remindLaterOnTheOlderOfTwoPushesForOneUrlSnoozesThatPush() {
        // Both payloads have no target, so both lead to the base URL, and their different tags
        // keep both posted.
        receive("title" to "Alt", "body" to "a", "tag" to "t1")
        receive("title" to "Neu", "body" to "b", "tag" to "t2")
        val older = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Alt" }
        // Snoozing the older one removes only that notification, and the reminder that follows
        // carries its title.
        older.actions.last().actionIntent.send()
        idle()
        assertEquals(listOf("Neu"), notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        shadowOf(app.getSystemService(AlarmManager::class.java)!!).peekNextScheduledAlarm()!!.operation!!.send()
        idle()
        assertTrue(notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Erinnerung: Alt" })
    }

    @Test
    fun aRequestPushOffersOpenContextualAndRemindLaterAndRefreshesTheCalendar() {
        // A request push offers open, the contextual label and remind-later, in that order. It
        // opens the requests page with a #req- anchor for id 42, explicitly in MainActivity, and
        // queues exactly one calendar refresh.
        receive("title" to "Neuer Antrag", "body" to "Anna bittet um Tausch", "event_ref_type" to "request", "event_ref_id" to "42")
        val notification = notifications.allNotifications.single()
        assertEquals(
            listOf("Öffnen", "Antrag ansehen", "Später erinnern"),
            notification.actions.map { it.title.toString() },
        )
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("${AppShellConfig.requestsUrl}#req-42", open.dataString)
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(1, calendarRefreshes())
    }

    @Test
    fun otherPushesRefreshNothingAndOnesWithoutTitleAndBodyPostNothing() {
        // A blank or missing title and body post nothing, even with a calendar-change key, and
        // queue no refresh.
        receive("title" to "", "body" to "", "event_key" to "calendar_changed")
        receive("event_key" to "calendar_changed")
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(0, calendarRefreshes())

        // A body alone is enough to post. The title falls back to the app name, and a news type
        // opens the base URL without refreshing the calendar.
        receive("body" to "Neue Funktionen sind da", "type" to "news")
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(AppShellConfig.baseUrl, shadowOf(notification.contentIntent).savedIntent.dataString)
        assertEquals(0, calendarRefreshes())
    }
}
