/*
 * Checks a single update check: the fields of the info it returns, when that info counts an update
 * as available, and which exception each kind of failure gives.
 */
package dev.kiki.core.update

import dev.kiki.core.UpdateServerRule
import dev.kiki.core.checkUpdate
import dev.kiki.core.deadBaseUrl
import dev.kiki.core.install.NetworkException
import dev.kiki.core.install.ServerException
import dev.kiki.core.install.UnknownException
import dev.kiki.core.update.model.UpdateInfo
import dev.kiki.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val server = UpdateServerRule()

    @Test
    fun checkGivesTheReleaseFields() {
        server.release("app", 5, properties = mapOf("updateType" to 1, "releaseNotes" to "Faster|Smaller"))
        server.declareHost("app", versionCode = 4)

        val info = checkUpdate() as UpdateInfo

        assertEquals("App app", info.name)
        assertEquals(5L, info.availableVersionCode)
        // The version name is the code with .0 added, and updateType 1 is read as IMMEDIATE.
        assertEquals("5.0", info.availableVersionName)
        assertEquals(UpdateType.IMMEDIATE, info.updateType)
        assertEquals("Release 5 of app", info.description)
        // The release notes, published as one string, are split at the pipe.
        assertEquals(listOf("Faster", "Smaller"), info.releaseNotes)
        assertEquals(4096L, info.downloadSize)
        assertTrue(info.isUpdateAvailable(Host.app))
    }

    @Test
    fun updateIsAvailableOnlyForANewerVersionCode() {
        server.release("app", 5)
        server.declareHost("app", versionCode = 5)
        val info = checkUpdate() as UpdateInfo
        // Equal codes, 5 installed and 5 released, give no update.
        assertFalse(info.isUpdateAvailable(Host.app))

        // An installed code of 6, above the release's 5, still gives none.
        shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName).longVersionCode = 6
        assertFalse(info.isUpdateAvailable(Host.app))
    }

    @Test
    fun failuresComeAsTheirExceptions() {
        Host.declare("app", deadBaseUrl())
        // No server answers at the dead URL, so the check fails with NetworkException.
        assertTrue(checkUpdate() is NetworkException)

        // an unknown token gives 404, a release without its description 500
        server.declareHost("unknown")
        assertTrue(checkUpdate() is UnknownException)

        // A release folder with no files in it.
        File(server.releases, "broken").mkdirs()
        server.declareHost("broken")
        assertTrue(checkUpdate() is ServerException)
    }
}
