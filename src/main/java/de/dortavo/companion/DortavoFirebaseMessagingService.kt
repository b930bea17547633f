/*
 * Handles Firebase Cloud Messaging callbacks. A new token is handed to the registrar with force
 * set. Each message with visible text becomes a local notification, and messages about
 * appointments or requests also schedule a calendar cache refresh.
 */
package de.dortavo.companion

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DortavoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "Received new FCM token")
        NativePushRegistrar.syncSpecificToken(applicationContext, token, force = true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(TAG, "FCM message received: data=${message.data.keys}")

        // Data fields win over the notification block, so a data-only message still yields title
        // and body.
        val title = message.data["title"]
            ?: message.notification?.title
        val body = message.data["body"]
            ?: message.notification?.body
            ?: ""
        // Without an explicit url, the target is derived from the whole payload against the
        // shell's base URL.
        val url = message.data["url"]
            ?: AppNavigation.targetUrlFromPayload(message.data, AppShellConfig.baseUrl)
        val tag = message.data["tag"]

        // With neither title nor body nothing is shown and no calendar refresh is queued either; a
        // title alone is enough to continue.
        if (title.isNullOrBlank() && body.isBlank()) {
            return
        }

        AppNotifications.showPush(this, title ?: getString(R.string.app_name), body, url, tag, message.data)
        if (isCalendarRelevant(message.data)) {
            CalendarCacheSyncScheduler.refreshSoon(applicationContext)
        }
    }

    /**
     * Case-insensitive substring checks, e.g. type "Terminupdate" or event_key "Calendar.Sync"
     * match; missing keys turn into empty strings and never match.
     */
    private fun isCalendarRelevant(data: Map<String, String>): Boolean {
        val eventKey = data["event_key"].orEmpty().lowercase()
        val refType = data["event_ref_type"].orEmpty().lowercase()
        val type = data["type"].orEmpty().lowercase()
        return eventKey.contains("occurrence") ||
                eventKey.contains("calendar") ||
                eventKey.contains("request") ||
                refType.contains("occurrence") ||
                refType.contains("request") ||
                type.contains("termin") ||
                type.contains("antrag")
    }

    companion object {
        private const val TAG = "DortavoPush"
    }
}
