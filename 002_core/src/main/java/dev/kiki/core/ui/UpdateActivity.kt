/*
 * Hosts the update fragment and closes itself once that fragment reports its bottom sheet was
 * dismissed. On first creation it adds a new fragment under a fixed tag. After recreation it looks
 * that tag up again and reattaches the callback, because the listener is set through a setter and
 * the framework rebuilds the fragment without it.
 */
package dev.kiki.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.kiki.core.R

internal class UpdateActivity : AppCompatActivity() {

    companion object {
        fun getIntent(context: Context) = Intent(context, UpdateActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kiki_activity_update)
        // Adding only when there is no saved state avoids stacking a second fragment on the one
        // the fragment manager restores.
        if (savedInstanceState == null) {
            showUpdateFragment()
        } else {
            restoreFragment()
        }
    }

    private fun showUpdateFragment() {
        val fragment = UpdateFragment().attachCommunicator()
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment, "UpdateBottomSheet")
            .commit()
    }

    /**
     * If no fragment carries the tag, the safe cast yields null and nothing is attached.
     */
    private fun restoreFragment() {
        (supportFragmentManager.findFragmentByTag("UpdateBottomSheet") as? UpdateFragment)
            ?.attachCommunicator()
    }

    private fun UpdateFragment.attachCommunicator(): UpdateFragment {
        setBottomSheetCommunicator(object : UpdateFragment.BottomSheetCommunicator {
            override fun onBottomSheetDismissed() {
                finish()
                // Passing zero for both animations removes the exit transition, so the activity
                // closes without animating.
                overridePendingTransition(0, 0)
            }
        })
        return this
    }
}
