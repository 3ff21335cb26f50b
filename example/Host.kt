package dev.kiki.example

import android.app.Application
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.OkDownloadProvider
import dev.kiki.core.UpdateManagerFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host app's part, played under Robolectric: what its manifest declares, and what Android
 * starts for it.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Declares the app token, the update server's base URL and the installed version code as the
     * app's manifest would, and clears what an earlier run left in statics, which outlive each
     * Robolectric Application.
     */
    fun declare(appToken: String, baseUrl: String, versionCode: Long = 1) {
        val packageManager = shadowOf(app.packageManager)
        // a device declares its features; Robolectric's list is empty until one is set
        packageManager.addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_TOUCHSCREEN })
        val packageInfo = packageManager.getInternalMutablePackageInfo(app.packageName)
        packageInfo.longVersionCode = versionCode
        packageInfo.applicationInfo!!.metaData = Bundle().apply {
            putString("dev.kiki.core.APP_TOKEN", appToken)
            putString("dev.kiki.core.BASE_URL", baseUrl)
        }
        UpdateManagerFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // what the downloader's manifest <provider> does on a device
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    }

    /** Runs the main looper, letting its clock move on, until [condition] holds. */
    fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
