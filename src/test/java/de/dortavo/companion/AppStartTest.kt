/*
 * Checks what application start leaves behind before any activity runs. The application class is
 * the app's own, the push notification channel exists, exactly one periodic calendar-cache job is
 * enqueued under its unique name, and Firebase is initialised.
 */
package de.dortavo.companion

import android.app.NotificationManager
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestSupport() {
    @Test
    fun startCreatesChannelEnqueuesCalendarSyncAndInitialisesFirebase() {
        assertTrue(app is DortavoApplication)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("dortavo_push"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dortavo_calendar_cache_periodic").get()
        assertEquals(1, work.size)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
    }
}
