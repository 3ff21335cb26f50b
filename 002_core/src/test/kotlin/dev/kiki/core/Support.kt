package dev.kiki.core

import dev.kiki.core.install.UpdateInfoException
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.UpdateStatus
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.core.update.UpdateInfoListener
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.example.Host
import dev.kiki.updateserver.UpdateServer
import org.junit.rules.ExternalResource
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random

/** Lets the main looper and the network run for a while, for what must not happen. */
fun idleAWhile() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(25)
}

/** A port on this machine where nothing listens. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A base URL on this machine where nothing listens. */
fun deadBaseUrl(): String = "http://127.0.0.1:${freePort()}/sdk/"

/** The update server stand-in on a releases folder of its own. */
class UpdateServerRule : ExternalResource() {
    val releases: File = Files.createTempDirectory("releases").toFile()
    lateinit var server: UpdateServer

    override fun before() {
        server = UpdateServer.start(releases, 0)
    }

    override fun after() {
        server.stop()
        releases.deleteRecursively()
    }

    /** The host app with [appToken], pointed at this server. */
    fun declareHost(appToken: String, versionCode: Long = 1) = Host.declare(appToken, server.baseUrl(), versionCode)

    /**
     * Writes a release of [token] in the layout the stand-in reads and returns its folder. [files]
     * maps paths in it (app.apk, splits/x.apk, obb/y, old/1.apk) to their content; app.apk gets
     * random bytes unless given.
     */
    fun release(
        token: String,
        versionCode: Long,
        properties: Map<String, Any> = emptyMap(),
        files: Map<String, ByteArray> = emptyMap(),
    ): File {
        val dir = File(releases, token).apply { mkdirs() }
        val description = mapOf(
            "name" to "App $token",
            "versionCode" to versionCode,
            "versionName" to "$versionCode.0",
            "description" to "Release $versionCode of $token",
            "releaseNotes" to "First note|Second note",
        ) + properties
        File(dir, "release.properties").writeText(description.entries.joinToString("\n") { "${it.key}=${it.value}" })
        (mapOf("app.apk" to Random.nextBytes(4096)) + files).forEach { (path, content) ->
            File(dir, path).apply { parentFile.mkdirs() }.writeBytes(content)
        }
        return dir
    }
}

/** The result of checkUpdateInfoStatus on the factory's manager: an UpdateInfo or an UpdateInfoException. */
fun checkUpdate(): Any {
    var result: Any? = null
    UpdateManagerFactory.create(Host.app).checkUpdateInfoStatus(object : UpdateInfoListener {
        override fun onSuccess(updateInfo: UpdateInfo) {
            result = updateInfo
        }

        override fun onFailure(cause: UpdateInfoException) {
            result = cause
        }
    })
    Host.idleUntil { result != null }
    return result!!
}

/** Keeps what a listener hears, in order. */
class RecordingListener : UpdateStateListener {
    val events = mutableListOf<Any>()
    val statuses get() = events.filterIsInstance<UpdateStatus>()

    override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
        events += updateStatus
    }

    override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {
        events += Progress(totalBytesToDownload, bytesDownloaded)
    }

    override fun onUpdateErrorHappened(errorCode: Int) {
        events += "error $errorCode"
    }

    override fun onGetUpdateInfo(result: UpdateInfoResult) {
        events += result
    }

    data class Progress(val total: Long, val downloaded: Long)
}
