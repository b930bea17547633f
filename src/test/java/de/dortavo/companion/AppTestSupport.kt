/*
 * Shared base for the Robolectric tests. It gives each test the application, the events fixture, a
 * network state it can change, a way to idle the main looper, a fake WebView request, and workers
 * built directly. After each test it resets the process-wide WorkManager and Firebase instances,
 * so the next application start creates them afresh.
 */
package de.dortavo.companion

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.google.firebase.FirebaseApp
import java.io.File
import java.util.UUID
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app as the manifest starts it; singletons that outlive a test are reset after it. */
abstract class AppTestSupport {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Opened relative to the working directory and read again on every access.
     */
    protected val portalEvents: String get() = File("stubs/events.json").readText()

    /**
     * Offline keeps the active network but gives it no capabilities. Online adds both INTERNET and
     * VALIDATED.
     */
    protected fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Runs everything queued on the main looper, such as prompt callbacks and broadcast
     * deliveries, before the test asserts.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Always reports a main-frame request with a gesture and no headers, and uses GET unless a
     * method is given. Because it is main-frame, onReceivedError reacts to it.
     */
    protected fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A worker as WorkManager would create it for a request with this input. */
    protected inline fun <reified W : Worker> worker(input: Data = Data.EMPTY): W {
        // Builds the parameters from the live WorkManager: a random id, the given input, no tags,
        // and run attempt 0.
        val workManager = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            workManager.configuration.executor, workManager.workTaskExecutor,
            WorkerFactory.getDefaultWorkerFactory(),
            WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor),
        )
        // Uses reflection to call the (Context, WorkerParameters) constructor, so each worker type
        // tested must declare exactly that constructor.
        return W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(app, params)
    }

    @After
    fun resetSingletons() {
        // Closes the database, drops the delegate, then clears the private default instance by
        // reflection. Without this, the next test's application would reuse the stale instance.
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
    }
}
