/*
 * Checks how a downloaded update reaches the system installer. A plain APK goes through an
 * ACTION_VIEW intent on a FileProvider URI; a bundle, or an APK with installType 1, goes through a
 * PackageInstaller session. The flow is started headless. For a session, the test runs the service
 * the flow asked for and plays the system's status answer through Host. Each answer's outcome is
 * read from the listener's statuses or from the next started activity.
 */
package dev.kiki.core.installer

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import dev.kiki.core.RecordingListener
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.core.install.UpdateStatus
import dev.kiki.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @get:Rule
    val server = UpdateServerRule()

    private val listener = RecordingListener()

    private fun startHeadless(appToken: String) {
        server.declareHost(appToken)
        UpdateManagerFactory.create(Host.app).apply { registerListener(listener) }.startUpdateFlow(Host.app, false)
    }

    private fun awaitStatus(status: UpdateStatus) = Host.idleUntil { status in listener.statuses }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so it is kept in a local the
     * moment it is non-null.
     */
    private fun awaitStartedActivity(): Intent {
        var started: Intent? = null
        Host.idleUntil { shadowOf(Host.app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /**
     * The legacy install views the APK by its MIME type through the provider with this authority,
     * with read permission granted on the URI so the installer can open the file.
     */
    private fun assertLegacyInstallIntent(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("dev.kiki.core.kiki.core.provider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun plainApkGoesToTheSystemInstallerThroughTheFileProvider() {
        server.release("app", 2)
        startHeadless("app")

        assertLegacyInstallIntent(awaitStartedActivity())
        // Once the intent is out, the flow's last status is INSTALLING.
        assertEquals(UpdateStatus.INSTALLING, listener.statuses.last())
    }

    @Test
    fun appBundleIsInstalledInASession() {
        server.release("bundle", 2, mapOf("appBundle" to true, "installType" to 1), mapOf("splits/config.xxhdpi.apk" to ByteArray(100)))
        startHeadless("bundle")
        awaitStatus(UpdateStatus.DOWNLOADED)

        // The flow asks Android for a service to run the session, and Robolectric only records
        // that request, so the test starts the service itself. The session's status then comes
        // back through Host.
        Host.startRequestedService()
        Host.answerInstallSession(PackageInstaller.STATUS_SUCCESS)

        awaitStatus(UpdateStatus.INSTALLED)
        assertEquals(UpdateStatus.INSTALLING, listener.statuses[listener.statuses.size - 2])
        // the session's answer is addressed to this app alone
        val answer = Intent("action.ACTION_INSTALLER_EVENT").setPackage(Host.app.packageName)
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this
        // finds the flow's status receiver only if it was made with this action and limited to
        // this package.
        assertNotNull(PendingIntent.getBroadcast(Host.app, 0, answer, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))
    }

    /**
     * The same bundle without installType still goes through a session, which then gets the given
     * status.
     */
    private fun installBundleAnswering(status: Int) {
        server.release("bundle", 2, mapOf("appBundle" to true), mapOf("splits/config.xxhdpi.apk" to ByteArray(100)))
        startHeadless("bundle")
        awaitStatus(UpdateStatus.DOWNLOADED)
        Host.startRequestedService()
        Host.answerInstallSession(status)
    }

    @Test
    fun pendingConfirmationOpensTheSystemInstallerScreen() {
        installBundleAnswering(PackageInstaller.STATUS_PENDING_USER_ACTION)

        val confirmation = awaitStartedActivity()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirmation.action)
        // The confirmation screen is told the app is not an unknown source and names the app as
        // the installer; a later success still ends in INSTALLED.
        assertTrue(confirmation.getBooleanExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false))
        assertEquals(Host.app.packageName, confirmation.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME))

        Host.answerInstallSession(PackageInstaller.STATUS_SUCCESS)
        awaitStatus(UpdateStatus.INSTALLED)
    }

    @Test
    fun failedSessionEndsFailedWithTheMappedCode() {
        installBundleAnswering(PackageInstaller.STATUS_FAILURE_STORAGE)

        awaitStatus(UpdateStatus.FAILED)
        // The last two events are the FAILED status, then the error text the storage failure is
        // mapped to.
        assertEquals(listOf(UpdateStatus.FAILED, "error 1000"), listener.events.takeLast(2))
    }

    @Test
    fun abortedSessionIsCanceled() {
        installBundleAnswering(PackageInstaller.STATUS_FAILURE_ABORTED)

        awaitStatus(UpdateStatus.CANCELED)
        // The abort is reported as CANCELED alone, so FAILED must never appear among the statuses.
        assertTrue(UpdateStatus.FAILED !in listener.statuses)
    }

    @Test
    fun plainApkWhoseSessionFailsGoesToTheLegacyInstaller() {
        server.release("app", 2, mapOf("installType" to 1))
        startHeadless("app")
        Host.startRequestedService()
        // A plain APK with installType 1 first tries a session; when the session fails, the flow
        // turns to the intent checked below.
        Host.answerInstallSession(PackageInstaller.STATUS_FAILURE)

        assertLegacyInstallIntent(awaitStartedActivity())
    }

    @Test
    fun additionalFilesLeftInTheDownloadFolderAreMovedBeforeTheInstall() {
        val obb = "main.2.dev.kiki.core.obb"
        server.release("game", 2, files = mapOf("obb/$obb" to ByteArray(3000) { 1 }))
        server.declareHost("game")
        // the shared storage is away while the download ends, so the OBB file stays where it was downloaded
        ShadowEnvironment.reset()
        UpdateManagerFactory.create(Host.app).apply { registerListener(listener) }.startUpdateFlow(Host.app, false)
        awaitStatus(UpdateStatus.DOWNLOADED)
        // started again before the install, it finds the downloaded files and fetches none again
        val progress = listener.events.count { it is RecordingListener.Progress }
        UpdateManagerFactory.create(Host.app).startUpdateFlow(Host.app, false)
        // The second manager has no listener of its own, yet the recording listener must see a
        // second DOWNLOADED; the unchanged progress count shows that nothing was fetched again.
        Host.idleUntil { listener.statuses.count { it == UpdateStatus.DOWNLOADED } == 2 }
        assertEquals(progress, listener.events.count { it is RecordingListener.Progress })

        // Shared storage returns before the service runs, so the install can move the OBB into
        // obbDir, where its 3000 bytes are checked.
        ShadowEnvironment.addExternalDir("shared-storage")
        Host.startRequestedService()

        assertLegacyInstallIntent(awaitStartedActivity())
        assertEquals(3000L, File(Host.app.obbDir, obb).length())
    }
}
