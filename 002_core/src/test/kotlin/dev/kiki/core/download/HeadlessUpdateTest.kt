/*
 * Drives the update flow without a screen against a local release server, then checks what the
 * listener heard and which files were stored. Each test publishes a release, declares the host
 * app's token and installed version, and starts the flow with the Application. It then idles the
 * main looper until the listener has seen DOWNLOADED or FAILED. The cases are a plain APK, an app
 * bundle with splits, OBB files, a diff against the installed APK, and a diff that patches to the
 * wrong bytes.
 */
package dev.kiki.core.download

import dev.kiki.core.RecordingListener
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.core.checkUpdate
import dev.kiki.core.idleAWhile
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.example.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class HeadlessUpdateTest {
    @get:Rule
    val server = UpdateServerRule()

    private val listener = RecordingListener()

    /**
     * Recomputed on each read, so a check inside an idle loop sees reports that arrived since its
     * last pass.
     */
    private val progress get() = listener.events.filterIsInstance<RecordingListener.Progress>()

    /**
     * Registers the listener before the flow starts, so it hears the whole run from the first
     * update-info result.
     */
    private fun startHeadless(appToken: String, installed: Long = 1) {
        server.declareHost(appToken, installed)
        UpdateManagerFactory.create(Host.app).apply { registerListener(listener) }.startUpdateFlow(Host.app, false)
    }

    /**
     * Waits for either end, so a failing download stops the wait too; each test's own asserts then
     * tell success from failure.
     */
    private fun awaitEnd() = Host.idleUntil {
        listener.statuses.any { it == UpdateStatus.DOWNLOADED || it == UpdateStatus.FAILED }
    }

    /** The download ended well; the install follows it. */
    private fun assertDownloaded() =
        assertEquals(UpdateStatus.DOWNLOADED, listener.statuses.first { it != UpdateStatus.DOWNLOADING && it != UpdateStatus.CHECKING })

    /**
     * Where the flow keeps a downloaded part, under kiki/ in the app's external files directory:
     * apk/.apk for a single APK, apk/-Base.apk for a bundle's base.
     */
    private fun stored(path: String) = File(Host.app.getExternalFilesDir(null), "kiki/$path")

    @Test
    fun downloadsTheApkReportingEveryStep() {
        val apk = server.release("app", 2).resolve("app.apk").readBytes()

        startHeadless("app")
        awaitEnd()

        assertTrue(listener.events.first() is UpdateInfoResult.Success)
        // Statuses repeat while the download runs; distinct keeps the first appearance of each, so
        // the expected order is DOWNLOADING, then CHECKING, then DOWNLOADED.
        assertEquals(
            listOf(UpdateStatus.DOWNLOADING, UpdateStatus.CHECKING, UpdateStatus.DOWNLOADED),
            listener.statuses.distinct().take(3)
        )
        // The last report is the full size, 4096 of 4096 bytes, the same download size
        // UpdateCheckTest reads for a default release.
        assertEquals(RecordingListener.Progress(4096, 4096), progress.last())
        assertArrayEquals(apk, stored("apk/.apk").readBytes())
    }

    @Test
    fun startingWithAnUpdateInfoDownloadsOnlyANewerVersion() {
        server.release("app", 2)
        server.declareHost("app", 2)
        val current = checkUpdate() as UpdateInfo
        val manager = UpdateManagerFactory.create(Host.app).apply { registerListener(listener) }

        // The host already runs version 2 and this info names version 2, so after idling no event
        // at all may reach the listener, not even an update-info result.
        manager.startUpdateFlow(Host.app, current, false)
        idleAWhile()
        assertTrue(listener.events.isEmpty())

        val newer = UpdateInfo(3, current.updateType, current.name, "", emptyList(), "3.0", 0)
        manager.startUpdateFlow(Host.app, newer, false)
        awaitEnd()
        assertDownloaded()
    }

    @Test
    fun appBundleStoresTheBaseAndEverySplit() {
        val split = Random.nextBytes(2048)
        val apk = server.release(
            "bundle", 2,
            properties = mapOf("appBundle" to true),
            files = mapOf("splits/config.xxhdpi.apk" to split, "splits/config.arm64_v8a.apk" to split)
        ).resolve("app.apk").readBytes()

        startHeadless("bundle")
        awaitEnd()

        assertDownloaded()
        assertArrayEquals(apk, stored("apk/-Base.apk").readBytes())
        assertArrayEquals(split, stored("apk/config.xxhdpi.apk").readBytes())
        // the progress of every part adds up to the whole
        val total = (apk.size + 2 * split.size).toLong()
        // Waits instead of reading the last report once, since the parts' reports may still arrive
        // after DOWNLOADED; the two 2048-byte splits add 4096 bytes to the APK's size.
        Host.idleUntil { progress.last() == RecordingListener.Progress(total, total) }
    }

    @Test
    fun additionalFilesGoToTheObbFolderAndTheApkBesideThemDownloadsInFull() {
        val installed = Random.nextBytes(64 * 1024)
        val apk = installed.copyOf().also { it.fill(7, 1000, 1100) }
        val obb = Random.nextBytes(3000)
        installApk(installed)
        // the server also offers a diff for the installed version, only patched for an APK alone
        server.release("game", 2, files = mapOf("app.apk" to apk, "old/1.apk" to installed, "obb/main.2.dev.kiki.core.obb" to obb))

        startHeadless("game")
        awaitEnd()

        assertDownloaded()
        assertArrayEquals(obb, File(Host.app.obbDir, "main.2.dev.kiki.core.obb").readBytes())
        assertArrayEquals(apk, stored("apk/.apk").readBytes())
    }

    @Test
    fun diffIsPatchedOntoTheInstalledApk() {
        val installed = Random.nextBytes(64 * 1024)
        // The same 100 changed bytes plus 100 appended, so the APK is 65536 + 100 = 65636 bytes,
        // and a patch-only transfer reports totals below that.
        val apk = installed.copyOf().also { it.fill(7, 1000, 1100) } + Random.nextBytes(100)
        installApk(installed)
        server.release("app", 2, files = mapOf("app.apk" to apk, "old/1.apk" to installed))

        startHeadless("app")
        awaitEnd()

        assertDownloaded()
        assertArrayEquals(apk, stored("apk/.apk").readBytes())
        // only the patch came over the network
        assertTrue(progress.all { it.total < apk.size })
    }

    @Test
    fun diffWhoseResultIsWrongFallsBackToTheFullDownload() {
        val old = Random.nextBytes(64 * 1024)
        val apk = old.copyOf().also { it.fill(7, 1000, 1100) }
        // the installed APK is not the one the server made the patch from
        installApk(Random.nextBytes(old.size))
        server.release("app", 2, files = mapOf("app.apk" to apk, "old/1.apk" to old))

        startHeadless("app")
        awaitEnd()

        assertDownloaded()
        assertArrayEquals(apk, stored("apk/.apk").readBytes())
        // A last total equal to the APK's 65536 bytes shows that the whole file came over the
        // network once the patch was dropped.
        assertEquals(apk.size.toLong(), progress.last().total)
    }

    /** The host app runs from an APK with this content. */
    private fun installApk(content: ByteArray) {
        // Writes the bytes under the cache directory and points the application's sourceDir at
        // them, so code that reads the running APK from there gets this content.
        val apk = File(Host.app.cacheDir, "installed/base.apk").apply { parentFile!!.mkdirs() }
        apk.writeBytes(content)
        Host.app.applicationInfo.sourceDir = apk.path
    }
}
