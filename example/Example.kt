package dev.kiki.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import dev.kiki.core.R
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.install.model.fold
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.updateserver.UpdateServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * A host app using the library against the update server stand-in, which serves the releases
 * folder given as -Dexample.releases (the sample in example/releases by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    private companion object {
        const val SCREEN_WIDTH = 480
        const val SCREEN_HEIGHT = 800
    }

    private var lastStatus: UpdateStatus? = null

    private val listener = object : UpdateStateListener {
        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
            lastStatus = updateStatus
            say("status: $updateStatus")
        }

        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) =
            say("progress: $bytesDownloaded / $totalBytesToDownload bytes")

        override fun onUpdateErrorHappened(errorCode: Int) = say("error code: $errorCode")

        override fun onGetUpdateInfo(result: UpdateInfoResult) = result.fold(
            { say("update info: ${it.name} ${it.availableVersionName} (version code ${it.availableVersionCode})") },
            { say("update info failed: ${it::class.simpleName}") }
        )
    }

    @Test
    fun run() {
        val releases = File(System.getProperty("example.releases", "../example/releases"))
        val server = UpdateServer.start(releases, 0)
        say("update server stand-in on ${server.baseUrl()}, serving $releases")
        try {
            checkForUpdate(server, "sample-app")
            showUpdateScreen(server, "sample-app")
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

    /**
     * Opens the update screen, prints its rows and its button before and after a tap on the button,
     * and draws it into a PNG file.
     */
    private fun showUpdateScreen(server: UpdateServer, appToken: String) {
        say("update screen for $appToken:")
        Host.declare(appToken, server.baseUrl(), versionCode = 1)
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateManagerFactory.create(app).startUpdateFlow(app)
        // Android starts the activity the library asked for
        val request = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(request.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, request).setup().get()
        val list = screen.findViewById<ViewGroup>(R.id.recyclerView)!!
        Host.idleUntil { list.findViewById<View>(R.id.name)?.isShown == true }
        list.children.forEachIndexed { index, row -> say("  row $index: ${describe(row).ifEmpty { "(empty)" }}") }

        val button = screen.findViewById<ViewGroup>(R.id.updateButton)!!
        var shown = describe(button)
        say("  button: $shown")
        say("[user] taps the button")
        button.findViewById<View>(R.id.primary_button)!!.performClick()
        Host.idleUntil {
            describe(button).also { if (it != shown) say("  button: $it") }.also { shown = it }.contains("Installing")
        }
        shadowOf(screen).nextStartedActivity?.let { say("  the screen opens the system installer: $it") }

        drawScreen(screen, File("target/example/update-screen.png"))
    }

    /** The texts a view shows, by view id, and the images it shows. */
    private fun describe(view: View): String {
        if (!view.isShown) return ""
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        return when (view) {
            is TextView -> "$name=\"${view.text}\""
            is ImageView -> "[$name]"
            is ViewGroup -> view.children.map(::describe).filter { it.isNotEmpty() }.joinToString(" ")
            else -> ""
        }
    }

    /** Draws the screen as Robolectric's native graphics allow, into a PNG file. */
    private fun drawScreen(screen: Activity, file: File) {
        val root = screen.window.decorView
        root.measure(
            View.MeasureSpec.makeMeasureSpec(SCREEN_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(SCREEN_HEIGHT, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT)
        val bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("  screenshot: ${file.absolutePath}")
    }

    private fun say(line: String) = println("[example] $line")
}
