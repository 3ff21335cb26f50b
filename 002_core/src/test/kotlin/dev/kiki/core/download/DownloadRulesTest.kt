/*
 * Checks the download rules end to end on Robolectric against a local update server. The tests
 * cover a part whose hash no longer matches, an unreachable mirror, too little free space, a
 * cancel, and the removal of old files. Each test declares the host app, registers a
 * RecordingListener and idles until it hears an outcome.
 */
package dev.kiki.core.download

import dev.kiki.core.RecordingListener
import dev.kiki.core.UpdateManager
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.core.data.entity.Either
import dev.kiki.core.freePort
import dev.kiki.core.idleAWhile
import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.UpdateRepository
import dev.kiki.core.update.mapper.toDownloadInfo
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.example.Host
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @get:Rule
    val server = UpdateServerRule()

    /**
     * JUnit builds a new instance for each test, so recorded events never carry over between
     * tests.
     */
    private val listener = RecordingListener()

    private fun manager(appToken: String, installed: Long = 1): UpdateManager {
        // The installed version is declared before the factory builds a manager, so each call acts
        // as a new app start.
        server.declareHost(appToken, installed)
        return UpdateManagerFactory.create(Host.app).apply { registerListener(listener) }
    }

    private fun awaitEnd() = Host.idleUntil {
        // Stops at the first end status, whether the download succeeded or failed.
        listener.statuses.any { it == UpdateStatus.DOWNLOADED || it == UpdateStatus.FAILED }
    }

    @Test
    fun aPartWithTheWrongHashIsRetriedThenFails() {
        val release = server.release("app", 2)
        manager("app")
        // Fetching the update info directly captures the hash of the first APK before that APK is
        // overwritten below.
        val repository = ServiceLocator.servicesMap[UpdateRepository::class.java.name] as UpdateRepository
        val updateInfo = runBlocking { repository.getUpdateInfo() } as Either.Success
        // the release's APK changes after its download info was given, as the update screen keeps it
        release.resolve("app.apk").writeBytes(Random.nextBytes(4096))

        // Launched on the main scope, so the looper idling in awaitEnd runs the download.
        MainScope().launch { repository.startUpdate(updateInfo.value.downloadInfoResponseDto!!.toDownloadInfo()) }
        awaitEnd()

        assertEquals(listOf(UpdateStatus.FAILED, "error 10"), listener.events.takeLast(2))
        // preparing, then four downloads of the part
        assertEquals(5, listener.statuses.count { it == UpdateStatus.DOWNLOADING })
    }

    @Test
    fun aPartWhoseFirstUrlFailsIsFetchedFromTheNextOne() {
        // The mirrors property points at a local port where nothing listens, so that URL fails and
        // the download has to come from another.
        server.release("app", 2, mapOf("mirrors" to "http://127.0.0.1:${freePort()}/"))

        manager("app").startUpdateFlow(Host.app, false)
        awaitEnd()

        assertTrue(UpdateStatus.DOWNLOADED in listener.statuses)
    }

    @Test
    fun tooLittleFreeSpaceFailsForStorage() {
        // 1 MiB APK and 1 MiB OBB file, with 6.5 MiB free where 2 MiB and a 5 MiB margin are needed
        val mib = 1 shl 20
        server.release("app", 2, files = mapOf("app.apk" to Random.nextBytes(mib), "obb/patch.2.dev.kiki.core.obb" to Random.nextBytes(mib)))
        val manager = manager("app")
        // The 1664 available blocks, at Robolectric's default 4096-byte block size, make 6.5 MiB,
        // less than the 7 MiB needed.
        ShadowStatFs.registerStats(Host.app.filesDir.parentFile!!, 2000, 1664, 1664)

        manager.startUpdateFlow(Host.app, false)
        awaitEnd()

        assertEquals(listOf(UpdateStatus.FAILED, "error 11"), listener.events.takeLast(2))
    }

    @Test
    fun cancelTellsTheListenersAndStopsTheManager() {
        // a download long enough to still run at the cancel
        server.release("app", 2, files = mapOf("app.apk" to Random.nextBytes(30 * 1024 * 1024)))
        val manager = manager("app")
        manager.startUpdateFlow(Host.app, false)
        // Waits for the first progress event, so the cancel arrives while bytes are still coming
        // in.
        Host.idleUntil { listener.events.any { it is RecordingListener.Progress } }

        manager.cancelUpdateFlow()
        var answered = false
        // A check started after the cancel must never call back, so answered must stay false.
        manager.checkUpdateInfoStatus(object : UpdateInfoListener {
            override fun onSuccess(updateInfo: UpdateInfo) {
                answered = true
            }

            override fun onFailure(cause: UpdateInfoException) {
                answered = true
            }
        })
        // time for the download to have ended
        repeat(5) { idleAWhile() }

        assertEquals(UpdateStatus.CANCELED, listener.events.last())
        assertFalse(UpdateStatus.DOWNLOADED in listener.statuses)
        assertFalse(answered)
        assertFalse(File(Host.app.getExternalFilesDir(null), "kiki/apk/.apk").exists())
        // No activity, such as the installer, may have been started.
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }

    @Test
    fun oldFilesAreRemovedOnceTheInstalledVersionChanges() {
        server.release("app", 2)
        manager("app").startUpdateFlow(Host.app, false)
        awaitEnd()
        val apk = File(Host.app.getExternalFilesDir(null), "kiki/apk/.apk")
        assertTrue(apk.exists())

        // the app starts again on the same version, then on the installed update
        manager("app", installed = 1)
        assertTrue(apk.exists())
        manager("app", installed = 2)
        // Installed version 2 matches the downloaded release, so building the manager deletes the
        // APK.
        assertFalse(apk.exists())
    }
}
