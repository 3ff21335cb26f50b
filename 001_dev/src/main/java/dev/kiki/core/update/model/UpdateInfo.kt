package dev.kiki.core.update.model

import android.content.Context
import dev.kiki.core.extension.versionCodeSDKAware
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.update.UpdateType
import java.io.Serializable

/**
 * Android version codes are positive, so an UpdateInfo left at -1 never reports an update.
 */
const val DEFAULT_VERSION_CODE: Long = -1

/**
 * Update information containing available version and update type
 * @property [availableVersionCode] code of available version
 * @property [updateType] type of update
 */
class UpdateInfo(
    val availableVersionCode: Long = DEFAULT_VERSION_CODE,
    val updateType: UpdateType,
    val name: String,
    val description: String,
    val releaseNotes: List<String>,
    val availableVersionName: String,
    val downloadSize: Long
) : Serializable {
    /**
     * Returns true if update is available
     */
    fun isUpdateAvailable(context: Context): Boolean {
        // An update counts only when strictly newer, so an equal installed version gives false.
        val versionCodeSDKAware = PackageManager.getPackageInfo(context).versionCodeSDKAware
        return availableVersionCode > versionCodeSDKAware
    }
}
