/*
 * Decides when the app must ask for a biometric unlock and runs the prompt. The enabled flag and
 * the time the app last went to the background live in private SharedPreferences; markBackgrounded
 * writes that time and shouldAuthenticate compares it against a 30-second timeout. authenticate
 * first checks that weak biometrics are usable, then reports through three callbacks: success,
 * cancel or unavailable with a message.
 */
package de.dortavo.companion

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

object BiometricGate {
    private const val PREFS_NAME = "dortavo_biometric_gate"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BACKGROUND_AT_MS = "background_at_ms"
    /**
     * 30,000 ms, so the app must stay away 30 seconds before the lock applies again.
     */
    private const val LOCK_TIMEOUT_MS = 30_000L

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * BIOMETRIC_WEAK accepts any enrolled biometric class; the checks and the prompt use this same
     * level, so they agree on availability.
     */
    fun canUseBiometrics(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Maps the same availability result to a message; any status without its own string gets the
     * generic text.
     */
    fun unavailableMessage(context: Context): String =
        when (
            BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
        ) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                context.getString(R.string.biometric_unavailable_none_enrolled)

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                context.getString(R.string.biometric_unavailable_no_hardware)

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                context.getString(R.string.biometric_unavailable_hw)

            else -> context.getString(R.string.biometric_unavailable_generic)
        }

    fun markBackgrounded(context: Context) {
        // apply() writes asynchronously, but the next read in this process already sees the new
        // value.
        prefs(context).edit().putLong(KEY_BACKGROUND_AT_MS, System.currentTimeMillis()).apply()
    }

    /**
     * Disabled means never lock; not yet unlocked in this foreground means lock. Otherwise lock
     * only after a recorded background time at least 30 s old: backgrounded at T, back at T+29,999
     * ms gives false, at T+30,000 ms true. A stored 0 means no time was ever recorded and never
     * locks.
     */
    fun shouldAuthenticate(context: Context, unlockedThisForeground: Boolean): Boolean {
        if (!isEnabled(context)) return false
        if (!unlockedThisForeground) return true

        val backgroundedAt = prefs(context).getLong(KEY_BACKGROUND_AT_MS, 0L)
        return backgroundedAt > 0L && System.currentTimeMillis() - backgroundedAt >= LOCK_TIMEOUT_MS
    }

    fun authenticate(
        activity: AppCompatActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onCancel: () -> Unit,
        onUnavailable: (String) -> Unit
    ) {
        // Skips the prompt when biometrics are not ready and passes the reason to onUnavailable.
        if (!canUseBiometrics(activity)) {
            onUnavailable(unavailableMessage(activity))
            return
        }

        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }

                // Cancels by the user, the negative button or the system map to onCancel; every
                // other error reaches onUnavailable with the system's text. Failed matches are not
                // errors, so they leave the prompt open without calling back.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    when (errorCode) {
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_USER_CANCELED -> onCancel()

                        else -> onUnavailable(errString.toString())
                    }
                }
            }
        )

        // A negative button text is required when device credentials are not among the allowed
        // authenticators; the builder throws without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .build()

        prompt.authenticate(promptInfo)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
