/*
 * Opens the app's launcher activity in a JVM test under Robolectric and prints the app name, the
 * activity and the URL that its web view last loaded.
 */
package de.dortavo.companion

import de.dortavo.companion.databinding.ActivityMainBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app on this machine's Android host, Robolectric, as the launcher would (see README.md). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest gives the package no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<MainActivity>
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before they are bound.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val binding = ActivityMainBinding.bind(activity.requireViewById(R.id.rootContainer))
        println("${app.getString(R.string.app_name)}: ${activity.localClassName} opened ${shadowOf(binding.webView).lastLoadedUrl}")
        println("Bound views: webView, progressBar, errorView (retryButton, backButton, offlineCacheText), lockOverlay")
    }
}
