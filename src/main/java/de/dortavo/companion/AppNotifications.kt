/*
 * Builds and posts the app's push notifications and runs their "remind later" cycle. showPush
 * fills in a fallback URL and hands off to showNotification, which attaches an open action, an
 * optional contextual action and, for pushes only, a snooze action whose broadcast carries title,
 * body, URL, ID and tag. scheduleReminder expects an intent with those extras: it cancels the
 * original notification when a tag is present and arms a one-shot alarm 30 minutes ahead.
 * showScheduledReminder reads the extras of that alarm's ACTION_SHOW_REMINDER intent and posts the
 * reminder without another snooze action. Both posting paths check canPostNotifications first, and
 * on Android 8 and later the channel from ensureChannel must exist for anything to appear.
 */
package de.dortavo.companion

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AppNotifications {
    /**
     * Both actions address NotificationActionReceiver: REMIND_LATER goes on the snooze button,
     * SHOW_REMINDER on the alarm that scheduleReminder sets.
     */
    const val ACTION_REMIND_LATER = "de.dortavo.companion.notification.REMIND_LATER"
    const val ACTION_SHOW_REMINDER = "de.dortavo.companion.notification.SHOW_REMINDER"
    const val EXTRA_BODY = "body"
    const val EXTRA_NOTIFICATION_ID = "notification_id"
    const val EXTRA_NOTIFICATION_TAG = "notification_tag"
    const val EXTRA_TITLE = "title"
    /**
     * EXTRA_TAG appears only on the alarm intent, while the snooze intent carries
     * EXTRA_NOTIFICATION_TAG; scheduleReminder copies one into the other, and the URL always
     * travels under the literal key "url".
     */
    const val EXTRA_TAG = "tag"

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes; the L suffix makes the product a Long.
     */
    private const val REMIND_LATER_DELAY_MS = 30 * 60 * 1000L

    /**
     * Registers the channel whose ID the builder in showNotification uses; creating a channel that
     * already exists leaves any importance the user chose unchanged and only refreshes name and
     * description.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            context.getString(R.string.push_channel_id),
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.push_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Entry point for incoming pushes. A blank url opens the base page instead, and a non-blank
     * url is also added to data under "url" unless data already has that key, in which case the
     * existing value wins. Example: url "" with empty data gives target baseUrl and data stays
     * empty.
     */
    fun showPush(
        context: Context,
        title: String,
        body: String,
        url: String,
        tag: String?,
        data: Map<String, String> = emptyMap()
    ) {
        if (!canPostNotifications(context)) return
        val mergedData = if (url.isBlank() || data.containsKey("url")) {
            data
        } else {
            data + ("url" to url)
        }
        showNotification(
            context = context,
            title = title,
            body = body,
            targetUrl = url.ifBlank { AppShellConfig.baseUrl },
            tag = tag,
            data = mergedData,
            includeReminderAction = true
        )
    }

    /**
     * Handles the snooze action; when the ID extra is absent it falls back to the same hash rule
     * notificationId uses, applied to the normalized URL.
     */
    fun scheduleReminder(context: Context, sourceIntent: Intent) {
        val title = sourceIntent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = sourceIntent.getStringExtra(EXTRA_BODY).orEmpty()
        val targetUrl = AppNavigation.normalizeTargetUrl(sourceIntent.getStringExtra("url"))
        val notificationTag = sourceIntent.getStringExtra(EXTRA_NOTIFICATION_TAG).orEmpty()
        val notificationId = sourceIntent.getIntExtra(EXTRA_NOTIFICATION_ID, notificationId(targetUrl))

        // Without a tag the original notification stays; with one, the tag and ID pair identifies
        // the notification to dismiss.
        if (notificationTag.isNotBlank()) {
            NotificationManagerCompat.from(context).cancel(notificationTag, notificationId)
        }

        val reminderIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_SHOW_REMINDER
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra("url", targetUrl)
            putExtra(EXTRA_TAG, notificationTag)
        }
        // The request code depends only on the tag, and action and component never vary, so
        // snoozing the same tag twice yields the same PendingIntent: FLAG_UPDATE_CURRENT swaps in
        // the newer extras and the second set() replaces the first alarm instead of adding one.
        val reminderIntentKey = "reminder:$notificationTag".hashCode()
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            reminderIntentKey,
            reminderIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // RTC_WAKEUP uses wall-clock time and can wake the device; set() is inexact, so the
        // reminder may arrive somewhat after 30 minutes.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + REMIND_LATER_DELAY_MS,
            pendingIntent
        )
    }

    /**
     * The title is the reminder string filled with the original title, or with the app name when
     * that is blank. The "reminder:" prefix keeps the tag apart from the original notification's,
     * so the reminder never replaces it; with no tag extra the URL becomes the tag. No snooze
     * action is offered, which ends the chain.
     */
    fun showScheduledReminder(context: Context, sourceIntent: Intent) {
        if (!canPostNotifications(context)) return
        val rawTitle = sourceIntent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = sourceIntent.getStringExtra(EXTRA_BODY).orEmpty()
        val targetUrl = AppNavigation.normalizeTargetUrl(sourceIntent.getStringExtra("url"))
        val reminderTitle = context.getString(
            R.string.notification_reminder_title,
            rawTitle.ifBlank { context.getString(R.string.app_name) }
        )
        val reminderTag = "reminder:" + sourceIntent.getStringExtra(EXTRA_TAG).orEmpty().ifBlank { targetUrl }

        showNotification(
            context = context,
            title = reminderTitle,
            body = body,
            targetUrl = targetUrl,
            tag = reminderTag,
            data = emptyMap(),
            includeReminderAction = false
        )
    }

    /**
     * The (tag, id) pair decides replacement: a null or blank tag falls back to the URL and the ID
     * is the URL's hash, so two posts with the same URL and no tag replace each other, while
     * different tags let them coexist.
     */
    private fun showNotification(
        context: Context,
        title: String,
        body: String,
        targetUrl: String,
        tag: String?,
        data: Map<String, String>,
        includeReminderAction: Boolean
    ) {
        val notificationTag = tag?.takeIf(String::isNotBlank) ?: targetUrl
        val notificationId = notificationId(targetUrl)
        val openIntent = createOpenPendingIntent(
            context = context,
            targetUrl = targetUrl,
            requestCode = notificationId
        )

        // Tapping the notification and the explicit Open button share one PendingIntent;
        // auto-cancel dismisses the notification on tap.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.push_channel_id))
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(
                R.drawable.ic_notification_small,
                context.getString(R.string.notification_action_open),
                openIntent
            )

        // Distinct request codes keep the action PendingIntents from replacing each other.
        val contextualLabel = AppNavigation.contextualActionLabel(context, data)
        // The extra button only appears when the label lookup returns something other than the
        // plain Open label, so no second Open button shows up.
        if (contextualLabel != context.getString(R.string.notification_action_open)) {
            // XOR with the nonzero 0x1F always changes the value, e.g. ID 0x100 becomes 0x11F, so
            // this code never equals the open action's.
            builder.addAction(
                R.drawable.ic_notification_small,
                contextualLabel,
                createOpenPendingIntent(
                    context = context,
                    targetUrl = targetUrl,
                    requestCode = notificationId xor 0x1F
                )
            )
        }

        // Only pushes get a snooze button; its request code is computed in Int arithmetic, which
        // wraps on overflow instead of failing.
        if (includeReminderAction) {
            val reminderIntent = Intent(context, NotificationActionReceiver::class.java).apply {
                action = ACTION_REMIND_LATER
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
                putExtra("url", targetUrl)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                putExtra(EXTRA_NOTIFICATION_TAG, notificationTag)
            }
            // This request code is separate from the open actions and includes the tag, so each
            // notification keeps its own snooze intent.
            val reminderPendingIntent = PendingIntent.getBroadcast(
                context,
                (31 * notificationTag.hashCode() + notificationId) xor 0x1C85,
                reminderIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                R.drawable.ic_notification_small,
                context.getString(R.string.notification_action_remind_later),
                reminderPendingIntent
            )
        }

        // Posting with a tag and ID already in use updates that notification in place.
        NotificationManagerCompat.from(context).notify(notificationTag, notificationId, builder.build())
    }

    /**
     * Opens MainActivity with the URL both as intent data and as the "url" extra. CLEAR_TOP with
     * SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one, and NEW_TASK
     * allows the start from outside an activity. The data URI takes part in PendingIntent
     * matching, so different URLs give separate PendingIntents even with equal request codes.
     */
    private fun createOpenPendingIntent(
        context: Context,
        targetUrl: String,
        requestCode: Int
    ): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl), context, MainActivity::class.java).apply {
            putExtra("url", targetUrl)
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The runtime POST_NOTIFICATIONS permission exists only from Android 13 (TIRAMISU); below that
     * this check always passes.
     */
    fun canPostNotifications(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * String.hashCode is stable across runs, so the same URL always maps to the same ID.
     */
    private fun notificationId(targetUrl: String): Int = targetUrl.hashCode()
}
