package dev.kiki.core.ui

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.R
import dev.kiki.core.UpdateManagerFactory
import dev.kiki.core.deadBaseUrl
import dev.kiki.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {

    @Test
    fun failedCheckShowsErrorRowWithRetry() {
        Host.declare("demo-token", deadBaseUrl())
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        UpdateManagerFactory.create(host).startUpdateFlow(host)

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)!!
        Host.idleUntil { list.findViewById<View>(R.id.errorRetryButton)?.isShown == true }
        assertTrue(list.findViewById<View>(R.id.errorTextView)!!.isShown)
    }
}
