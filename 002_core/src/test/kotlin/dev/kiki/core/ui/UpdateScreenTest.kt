/*
 * Tests UpdateActivity, the screen the flow opens when it is started from an Activity. openScreen
 * declares the host, starts the flow from a plain Robolectric activity, and builds UpdateActivity
 * from the intent that start produced. The helpers read views by id and idle the main looper until
 * a view is shown or a button carries a given label. The tests walk the screen's states: update
 * info, up to date, check error, low storage, download, cancel, download and hash failures,
 * session confirmation and failure, and the three ways to dismiss it.
 */
package dev.kiki.core.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.os.storage.StorageManager
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.R
import dev.kiki.core.RecordingListener
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.core.freePort
import dev.kiki.core.idleAWhile
import dev.kiki.core.install.UpdateStatus
import dev.kiki.example.Host
import dev.kiki.updateserver.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    @get:Rule
    val server = UpdateServerRule()

    private val listener = RecordingListener()
    /**
     * Set by openScreen, and each call replaces it, so screen points at the newest UpdateActivity.
     */
    private lateinit var controller: ActivityController<UpdateActivity>
    private val screen get() = controller.get()

    /** The host app opens the update screen, as startUpdateFlow(activity) asks Android to. */
    private fun openScreen(appToken: String, installed: Long = 1, baseUrl: String = server.server.baseUrl()) {
        Host.declare(appToken, baseUrl, installed)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateManagerFactory.create(host).apply { registerListener(listener) }.startUpdateFlow(host)
        // The flow started from an Activity starts UpdateActivity; that same intent builds the
        // screen, so the screen gets whatever extras the flow put in it.
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, opened.component?.className)
        controller = Robolectric.buildActivity(UpdateActivity::class.java, opened).setup()
    }

    private fun view(id: Int): View? = screen.findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * isShown is true only when the view and all its ancestors are visible and attached; a view
     * that is missing counts as not shown.
     */
    private fun shown(id: Int) = view(id)?.isShown == true

    private fun click(id: Int) = view(id)!!.performClick()

    private fun awaitShown(id: Int) = Host.idleUntil { shown(id) }

    /**
     * The primary button's label follows the screen's state (Update, Close, Try again, Free up
     * storage space), so waiting for a label waits for that state.
     */
    private fun awaitButton(label: String) = Host.idleUntil { shown(R.id.primary_button) && text(R.id.primary_button) == label }

    /**
     * A dismissal both finishes the activity and reports CANCELED_IMMEDIATE_UPDATE to the
     * listener.
     */
    private fun awaitDismissed() {
        Host.idleUntil { screen.isFinishing }
        assertTrue(UpdateStatus.CANCELED_IMMEDIATE_UPDATE in listener.statuses)
    }

    private fun awaitStartedActivity(): Intent {
        var started: Intent? = null
        // Reads the screen's shadow, not the application's, since the screen starts the installer
        // and other activities itself.
        Host.idleUntil { shadowOf(screen).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** Opens the screen on an app bundle, taps Update, and the system answers its install session with [status]. */
    private fun installBundleFromScreen(status: Int) {
        server.release("bundle", 2, mapOf("appBundle" to true, "installType" to 1), mapOf("splits/config.xxhdpi.apk" to ByteArray(100)))
        openScreen("bundle")
        awaitButton("Update")
        click(R.id.primary_button)
        // The tap makes the flow request its install service; running that service opens the
        // session the given status then answers.
        Host.startRequestedService()
        Host.answerInstallSession(status)
    }

    @Test
    fun screenShowsTheUpdateAndItsButtonInstallsIt() {
        server.release("app", 2, mapOf("releaseNotes" to "Faster|Smaller"))
        openScreen("app")

        awaitShown(R.id.name)
        assertEquals("App app", text(R.id.name))
        // The version line is styled text carrying exactly one span, a bold StyleSpan.
        val version = (view(R.id.version) as TextView).text as Spanned
        assertEquals("Version 2.0", version.toString())
        assertEquals(Typeface.BOLD, version.getSpans(0, version.length, StyleSpan::class.java).single().style)
        // 4096 bytes are shown as 4096 / 1024 = 4 KB.
        assertEquals("Download size: 4 KB", text(R.id.downloadSize))
        assertEquals("Release 2 of app", text(R.id.description))
        assertTrue(shown(R.id.closeButton))
        assertFalse(shown(R.id.releaseNoteTextView))
        click(R.id.releaseNoteButton)
        awaitShown(R.id.releaseNoteTextView)
        // The release notes, published as Faster|Smaller, are shown as two lines joined by a comma
        // and a line break.
        assertEquals("Faster,\nSmaller", text(R.id.releaseNoteTextView))

        awaitButton("Update")
        click(R.id.primary_button)

        // the screen hands the downloaded APK to the system installer itself
        val installer = awaitStartedActivity()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // Started from the activity, the installer intent carries no FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, installer.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        Host.idleUntil { shown(R.id.download_state_textView) && text(R.id.download_state_textView) == "Installing…" }
    }

    @Test
    fun failedCheckShowsErrorRowWhoseRetryChecksAgain() {
        val port = freePort()
        // Nothing listens on a port just found to be free, so the first check fails.
        openScreen("app", baseUrl = "http://127.0.0.1:$port/sdk/")

        awaitShown(R.id.errorRetryButton)
        assertTrue(text(R.id.errorTextView).isNotEmpty())

        // A server on that same port makes the URL the screen already holds work again; the
        // release is published before the retry tap.
        val revived = UpdateServer.start(server.releases, port)
        try {
            server.release("app", 2)
            click(R.id.errorRetryButton)
            awaitShown(R.id.name)
        } finally {
            revived.stop()
        }
    }

    @Test
    fun upToDateShowsSoAndItsButtonCloses() {
        server.release("app", 1)
        openScreen("app", installed = 1)

        awaitShown(R.id.name)
        // With the installed version equal to the release, the screen shows the up-to-date text
        // and no download size.
        assertEquals("Up to date", text(R.id.version))
        assertEquals("App app is up to date (version 1).", text(R.id.description))
        assertFalse(shown(R.id.downloadSize))
        awaitButton("Close")
        click(R.id.primary_button)
        awaitDismissed()
    }

    @Test
    fun immediateUpdateHasNoCloseButton() {
        // updateType 1 is read as an immediate update, which the screen shows without a close
        // button.
        server.release("app", 2, mapOf("updateType" to 1))
        openScreen("app")

        awaitShown(R.id.name)
        assertFalse(shown(R.id.closeButton))
    }

    @Test
    fun tooLittleSpaceOffersToFreeUpStorage() {
        server.release("app", 2)
        openScreen("app")
        // The app's data directory is registered with ten blocks in all, free and available,
        // before Update is tapped.
        ShadowStatFs.registerStats(Host.app.filesDir.parentFile!!, 10, 10, 10)

        awaitButton("Update")
        click(R.id.primary_button)
        awaitButton("Free up storage space")
        click(R.id.primary_button)

        val storageScreen = awaitStartedActivity()
        assertEquals(StorageManager.ACTION_MANAGE_STORAGE, storageScreen.action)
        // The storage screen is opened for the default volume.
        assertEquals(StorageManager.UUID_DEFAULT, storageScreen.getSerializableExtra(StorageManager.EXTRA_UUID))
    }

    @Test
    fun cancelStopsTheDownload() {
        val release = server.release("app", 2)
        // a large APK, so the download is still running when the cancel button is tapped
        RandomAccessFile(File(release, "app.apk"), "rw").use { it.setLength(64L * 1024 * 1024) }
        openScreen("app")

        awaitButton("Update")
        click(R.id.primary_button)
        awaitShown(R.id.download_action_button)
        click(R.id.download_action_button)

        awaitButton("Update")
        // Idling once more after Update returns lets late reports from the canceled download
        // arrive before the asserts.
        idleAWhile()
        assertTrue(UpdateStatus.CANCELED in listener.statuses)
        assertFalse(UpdateStatus.DOWNLOADED in listener.statuses)
    }

    @Test
    fun failedDownloadIsRetriedFromItsButton() {
        val port = freePort()
        var revived = UpdateServer.start(server.releases, port)
        server.release("app", 2)
        openScreen("app", baseUrl = revived.baseUrl())
        awaitButton("Update")
        // the server goes away before the download
        revived.stop()

        click(R.id.primary_button)
        Host.idleUntil { shown(R.id.download_state_textView) && text(R.id.download_state_textView) == "Download failed" }

        // Restarted on the same port, so the URL the screen took stays valid for the retry.
        revived = UpdateServer.start(server.releases, port)
        try {
            click(R.id.download_action_button)
            Host.idleUntil { UpdateStatus.DOWNLOADED in listener.statuses }
        } finally {
            revived.stop()
        }
    }

    @Test
    fun downloadFailingItsHashShowsTheFailureWithRetry() {
        val release = server.release("app", 2, files = mapOf("app.apk" to Random.nextBytes(250_000)))
        openScreen("app")
        awaitButton("Update")
        // the release's APK changes after the screen got its download info
        File(release, "app.apk").writeBytes(Random.nextBytes(250_000))

        click(R.id.primary_button)
        // Five rounds: after each retry the download must fail again on the changed bytes, and
        // each wait is for the round-th FAILED.
        for (round in 1..5) {
            if (round > 1) click(R.id.download_action_button)
            // a busy main thread, taking the downloader's reports in batches
            Host.idleUntil { Thread.sleep(300); listener.statuses.count { it == UpdateStatus.FAILED } == round }
            idleAWhile()

            // the failure keeps the line of how far the download got, in red, and offers a retry
            val state = view(R.id.download_state_textView) as TextView
            // Both sides are 250,000 bytes / 1024 = 244.14, shown to one decimal place as 244.1
            // KB.
            assertEquals("244.1 KB / 244.1 KB", state.text.toString())
            assertEquals(Color.RED, state.currentTextColor)
            val action = view(R.id.download_action_button) as ImageView
            assertTrue(action.isShown)
            assertEquals(R.drawable.kiki_ic_round_refresh_24, shadowOf(action.drawable).createdFromResId)
            // takeLastWhile keeps the events after the last FAILED, and none of them may be a
            // progress report.
            assertFalse(listener.events.takeLastWhile { it != UpdateStatus.FAILED }.any { it is RecordingListener.Progress })
        }
    }

    @Test
    fun failedInstallIsTriedAgainFromItsButton() {
        installBundleFromScreen(PackageInstaller.STATUS_FAILURE_STORAGE)

        awaitButton("Try again")
        click(R.id.primary_button)
        Host.startRequestedService()
        Host.answerInstallSession(PackageInstaller.STATUS_SUCCESS)

        Host.idleUntil { UpdateStatus.INSTALLED in listener.statuses }
        // the downloaded files were kept for the second try
        assertEquals(1, listener.statuses.count { it == UpdateStatus.CHECKING })
    }

    @Test
    fun closeButtonEmptyRowAndScrollingDownDismiss() {
        server.release("app", 2)

        // the close button, on a recreated screen
        openScreen("app")
        awaitShown(R.id.closeButton)
        // recreate destroys and rebuilds the activity, so the close button must still work on the
        // rebuilt screen.
        controller.recreate()
        awaitShown(R.id.closeButton)
        click(R.id.closeButton)
        awaitDismissed()

        openScreen("app")
        awaitShown(R.id.name)
        // The first row's item view, the row the test name calls empty, also dismisses the screen
        // when tapped.
        screen.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        awaitDismissed()

        openScreen("app")
        awaitShown(R.id.name)
        dragListDown()
        awaitDismissed()
    }

    /** A finger drags the rows down and lets go without flinging. */
    private fun dragListDown() {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)!!
        val start = SystemClock.uptimeMillis()
        var time = start
        val x = list.width / 2f
        var y = list.height / 3f
        // Every event keeps the gesture's start as its down time, so all of them belong to one
        // gesture.
        fun touch(action: Int) = list.dispatchTouchEvent(MotionEvent.obtain(start, time, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        // Forty moves of 40 px, 50 ms apart, carry the finger 1600 px down over 2000 ms, starting
        // a third of the way down the list.
        repeat(40) {
            time += 50
            y += 40
            touch(MotionEvent.ACTION_MOVE)
        }
        // A last move at the same place a second later leaves the recent velocity near zero, so
        // lifting the finger does not fling.
        time += 1000
        touch(MotionEvent.ACTION_MOVE)
        touch(MotionEvent.ACTION_UP)
    }

    @Test
    fun sessionConfirmationOpensForResultAndAResultWithoutInstallIsADismissal() {
        installBundleFromScreen(PackageInstaller.STATUS_PENDING_USER_ACTION)

        var confirmation: ShadowActivity.IntentForResult? = null
        Host.idleUntil {
            // The confirmation is started for a result, so it is read from the started-for-result
            // queue.
            confirmation = shadowOf(screen).nextStartedActivityForResult
            confirmation?.intent?.action == "android.content.pm.action.CONFIRM_INSTALL"
        }

        // the user leaves the system installer's screen and no install goes on
        shadowOf(screen).receiveResult(confirmation!!.intent, Activity.RESULT_CANCELED, null)

        // The canceled result ends as CANCELED, with no INSTALLED among the statuses.
        Host.idleUntil { UpdateStatus.CANCELED in listener.statuses }
        assertFalse(UpdateStatus.INSTALLED in listener.statuses)
    }
}
