package dev.kiki.example

import android.content.Intent
import android.content.pm.PackageInstaller
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.updateserver.UpdateServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A host app using the library against the update server stand-in, which serves the releases
 * folder given as -Dexample.releases (the sample in example/releases by default).
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    private var lastStatus: UpdateStatus? = null

    private val listener = object : UpdateStateListener {
        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
            lastStatus = updateStatus
            say("status: $updateStatus")
        }

        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) =
            say("progress: $bytesDownloaded / $totalBytesToDownload bytes")

        override fun onUpdateErrorHappened(errorCode: Int) = say("error code: $errorCode")

        override fun onGetUpdateInfo(result: UpdateInfoResult) = say("update info: $result")
    }

    @Test
    fun run() {
        val releases = File(System.getProperty("example.releases", "../example/releases"))
        val server = UpdateServer.start(releases, 0)
        say("update server stand-in on ${server.baseUrl()}, serving $releases")
        try {
            checkForUpdate(server, "sample-app")
            updateHeadless(server, "sample-bundle")
            updateHeadless(server, "sample-app")
        } finally {
            server.stop()
        }
    }

    private fun checkForUpdate(server: UpdateServer, appToken: String) {
        Host.declare(appToken, server.baseUrl(), versionCode = 1)
        val manager = UpdateManagerFactory.create(Host.app)
        val defaultLink = manager.getShareLink()
        say("share link before the config is fetched: $defaultLink")

        var checked = false
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(updateInfo: UpdateInfo) {
                with(updateInfo) {
                    say("update check: $name $availableVersionName (version code $availableVersionCode), $updateType")
                    say("  $description; release notes: $releaseNotes; $downloadSize bytes")
                    say("  newer than the installed version: ${isUpdateAvailable(Host.app)}")
                }
                checked = true
            }

            override fun onFailure(cause: UpdateInfoException) {
                say("update check failed: ${cause::class.simpleName}: ${cause.throwable.message}")
                checked = true
            }
        })
        Host.idleUntil { checked && manager.getShareLink() != defaultLink }
        say("share link: ${manager.getShareLink()}")
    }

    /**
     * Updates without the update screen: the download, then the install, with this example playing
     * the system where it answers.
     */
    private fun updateHeadless(server: UpdateServer, appToken: String) {
        say("headless update of $appToken:")
        Host.declare(appToken, server.baseUrl(), versionCode = 1)
        val manager = UpdateManagerFactory.create(Host.app)
        manager.registerListener(listener)
        manager.startUpdateFlow(Host.app, false)
        // the library hands the download to the system installer, or asks for its install service
        val system = shadowOf(Host.app)
        Host.idleUntil {
            lastStatus == UpdateStatus.FAILED || system.peekNextStartedActivity() != null || system.peekNextStartedService() != null
        }
        val installerScreen = system.nextStartedActivity
        if (installerScreen != null) {
            say("the system installer is asked to open $installerScreen")
            say("  ${installerScreen.data} (${installerScreen.type}), read permission granted: " +
                "${installerScreen.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}")
        } else if (lastStatus != UpdateStatus.FAILED) {
            say("[system] starts the install service the library asked for")
            Host.startRequestedService()
            say("[system] installs the committed session and reports success")
            Host.answerInstallSession(PackageInstaller.STATUS_SUCCESS)
            Host.idleUntil { lastStatus == UpdateStatus.INSTALLED || lastStatus == UpdateStatus.FAILED }
        }
        manager.unregisterListener(listener)
    }

    private fun say(line: String) = println("[example] $line")
}
