/*
 * Passes the two notification actions on to AppNotifications: remind-later schedules a reminder
 * from the intent, and show-reminder posts the scheduled reminder. Any other action is ignored.
 */
package de.dortavo.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AppNotifications.ACTION_REMIND_LATER -> AppNotifications.scheduleReminder(context, intent)
            AppNotifications.ACTION_SHOW_REMINDER -> AppNotifications.showScheduledReminder(context, intent)
        }
    }
}
