package dev.kiki.example

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.FeatureInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import androidx.core.content.FileProvider
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.OkDownloadProvider
import dev.kiki.core.UpdateManagerFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/**
 * The host app's part, played under Robolectric: what its manifest declares, and what Android
 * starts for it.
 */
object Host {
    private const val FREE_BLOCKS = 1_000_000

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
        // the device's shared storage, where the OBB folder lies, and 4 GB free in each storage
        val sharedStorage = ShadowEnvironment.addExternalDir("shared-storage")
        for (storage in listOf(app.filesDir.parentFile!!, app.getExternalFilesDir(null)!!, sharedStorage)) {
            ShadowStatFs.registerStats(storage, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS)
        }
        UpdateManagerFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        OkDownload::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // what the downloader's manifest <provider> does on a device
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
    }

    /**
     * Starts the service the library asked Android for, once it has asked, as Android would.
     */
    fun startRequestedService() {
        var request: Intent? = null
        idleUntil { shadowOf(app).nextStartedService?.also { request = it } != null }
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(request!!.component!!.className) as Class<Service>
        Robolectric.buildService(service, request).create().startCommand(0, 1)
    }

    /**
     * The system's answer to the app's PackageInstaller session, once committed, sent to the status
     * receiver the app gave. A pending user action comes with the system installer's confirmation
     * screen.
     */
    fun answerInstallSession(status: Int) {
        val installer = app.packageManager.packageInstaller
        var receiver: IntentSender? = null
        idleUntil {
            val session = installer.mySessions.maxByOrNull { it.sessionId }?.let { installer.openSession(it.sessionId) }
            receiver = session?.let { Shadow.extract<DeviceSessionShadow>(it).statusReceiver }
            receiver != null
        }
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, installer.mySessions.maxOf { it.sessionId })
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
            shadowOf(app.packageManager).addResolveInfoForIntent(confirmation, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = "com.android.packageinstaller"
                    name = "com.android.packageinstaller.InstallStart"
                }
            })
            result.putExtra(Intent.EXTRA_INTENT, confirmation)
        }
        receiver!!.sendIntent(app, 0, result, null, null)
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
