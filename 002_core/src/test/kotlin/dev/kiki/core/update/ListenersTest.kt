/*
 * Checks listener registration on a flow whose release equals the installed version. It uses three
 * listeners: one that removes itself from its callback, one removed before the start, and one that
 * stays.
 */
package dev.kiki.core.update

import dev.kiki.core.RecordingListener
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.UpdateServerRule
import dev.kiki.core.install.UpdateStateListener
import dev.kiki.core.install.model.UpdateInfoResult
import dev.kiki.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenersTest {
    @get:Rule
    val server = UpdateServerRule()

    @Test
    fun registeredListenersHearTheUpdateInfoAndUnregisteredOnesNothing() {
        // the installed version is the newest, so no download follows
        server.release("app", 3)
        server.declareHost("app", versionCode = 3)
        val manager = UpdateManagerFactory.create(Host.app)
        val registered = RecordingListener()
        val unregistered = RecordingListener()
        // a listener that unregisters itself from its callback
        val leaving = object : UpdateStateListener by RecordingListener() {
            override fun onGetUpdateInfo(result: UpdateInfoResult) = manager.unregisterListener(this)
        }
        manager.registerListener(leaving)
        manager.registerListener(registered)
        manager.registerListener(unregistered)
        manager.unregisterListener(unregistered)

        manager.startUpdateFlow(Host.app, false)

        Host.idleUntil { registered.events.isNotEmpty() }
        // single shows the registered listener got exactly one event, the info result, with no
        // status after it.
        val result = registered.events.single() as UpdateInfoResult.Success
        assertEquals(3L, result.updateInfo.availableVersionCode)
        assertTrue(unregistered.events.isEmpty())
    }
}
