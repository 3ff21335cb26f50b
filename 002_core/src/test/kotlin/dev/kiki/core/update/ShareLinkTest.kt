/*
 * Checks the share link a manager gives: a fixed default right after creation, then the link from
 * the config the manager fetches. A new fetch happens only once the stored fetch time is seven
 * hours old.
 */
package dev.kiki.core.update

import android.content.Context
import android.os.Looper
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.example.Host
import dev.kiki.updateserver.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {
    @get:Rule
    val server = UpdateServerRule()

    @Test
    fun shareLinkIsTheDefaultUntilTheConfigIsFetched() {
        server.release("app", 2)
        server.declareHost("app")
        val manager = UpdateManagerFactory.create(Host.app)

        assertEquals("https://api.vendor.example/download/link/app", manager.getShareLink())
        val fetched = "http://127.0.0.1:${server.server.port()}/share/app"
        Host.idleUntil { manager.getShareLink() == fetched }
    }

    @Test
    fun configIsFetchedAtMostEverySevenHours() {
        server.release("app", 2)
        server.declareHost("app")
        val first = UpdateManagerFactory.create(Host.app)
        Host.idleUntil { first.getShareLink().contains("${server.server.port()}") }

        // Port 0 lets the system pick a free port, so this second server's links differ from the
        // first's only by port.
        val other = UpdateServer.start(server.releases, 0)
        try {
            Host.declare("app", other.baseUrl())
            val again = UpdateManagerFactory.create(Host.app)
            // Two seconds of looper time, a real half-second sleep for the background fetch, and
            // another idle give a fetch every chance to land; the link must still name the first
            // server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("http://127.0.0.1:${server.server.port()}/share/app", again.getShareLink())

            // seven hours after the stored fetch
            val store = Host.app.getSharedPreferences("Store", Context.MODE_PRIVATE)
            // Moves the stored time back 7 × 3,600,000 = 25,200,000 ms, which is seven hours.
            store.edit().putLong("config_latest_time", store.getLong("config_latest_time", 0) - 7 * 3_600_000).commit()
            Host.declare("app", other.baseUrl())
            val later = UpdateManagerFactory.create(Host.app)
            Host.idleUntil { later.getShareLink() == "http://127.0.0.1:${other.port()}/share/app" }
        } finally {
            other.stop()
        }
    }
}
