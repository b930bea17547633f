/*
 * Sets up the default Firebase app once, returning true if one already exists or initialization
 * produces one.
 */
package de.dortavo.companion

import android.content.Context
import com.google.firebase.FirebaseApp

object FirebaseBootstrap {
    fun initialize(context: Context): Boolean {
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        return FirebaseApp.initializeApp(context) != null
    }
}
