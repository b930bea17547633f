package de.dortavo.companion

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app as the manifest starts it; singletons that outlive a test are reset after it. */
abstract class AppTestSupport {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    protected fun goOnline() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    @After
    fun resetSingletons() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        FirebaseApp.clearInstancesForTest()
    }
}
