/*
 * Exposes a push-configuration flag whose getter returns true on every read.
 */
package de.dortavo.companion

object FirebasePushConfig {
    val isConfigured: Boolean
        get() = true
}
