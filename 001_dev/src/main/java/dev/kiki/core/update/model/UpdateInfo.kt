package dev.kiki.core.update.model

import android.content.Context
import dev.kiki.core.update.UpdateType
import java.io.Serializable

/**
 * a data model describing an available update
 */
class UpdateInfo(
    val availableVersionCode: Long = -1,
    val updateType: UpdateType,
    val name: String,
    val description: String,
    val releaseNotes: List<String>,
    val availableVersionName: String,
    val downloadSize: Long
) : Serializable {
    /**
     * Always returns false, whatever the context, availableVersionCode or other fields, so no
     * update ever counts as available.
     */
    fun isUpdateAvailable(context: Context): Boolean {
        return false
    }
}
