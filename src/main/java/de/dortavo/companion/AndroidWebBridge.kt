/*
 * Exposes methods that page JavaScript in a WebView can call: calendar event JSON goes to
 * CalendarCacheRepository, biometric queries go to BiometricGate, and biometric toggles go to the
 * activity. WebView runs these calls off the main thread, so the toggle is posted to the UI
 * thread.
 */
package de.dortavo.companion

import android.webkit.JavascriptInterface

class AndroidWebBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun cacheCalendarEvents(eventsJson: String) {
        // Any failure while caching is dropped, so a bad payload never throws back into the page
        // script.
        runCatching {
            CalendarCacheRepository.saveFromCalendarEventsJson(activity.applicationContext, eventsJson)
        }
    }

    @JavascriptInterface
    fun isBiometricAvailable(): Boolean = BiometricGate.canUseBiometrics(activity)

    @JavascriptInterface
    fun isBiometricEnabled(): Boolean = BiometricGate.isEnabled(activity)

    @JavascriptInterface
    fun biometricUnavailableMessage(): String = BiometricGate.unavailableMessage(activity)

    @JavascriptInterface
    fun setBiometricEnabled(enabled: Boolean) {
        activity.runOnUiThread {
            activity.onBiometricSettingRequested(enabled)
        }
    }
}
