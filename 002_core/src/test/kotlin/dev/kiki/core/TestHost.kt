package dev.kiki.core

import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.OkDownloadProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration

/**
 * The host app's part under Robolectric: what its manifest declares and what Android would start.
 */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Declares the app token and base URL as the host's manifest meta-data, and clears the statics
     * an earlier test left, since they outlive each test's Application.
     */
    fun declare(appToken: String, baseUrl: String) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("dev.kiki.core.APP_TOKEN", appToken)
                putString("dev.kiki.core.BASE_URL", baseUrl)
            }
        UpdateManagerFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // what the downloader's manifest <provider> does on a device
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    }

    /** A base URL on this machine where nothing listens. */
    fun deadBaseUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    /** Runs the main looper, and lets time pass, until [condition] holds. */
    fun idleUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
