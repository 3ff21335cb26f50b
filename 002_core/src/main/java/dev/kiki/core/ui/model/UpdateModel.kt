/*
 * Turns an UpdateInfo into display strings for the update screen. When an update is available, it
 * formats the size and version into resource strings, joins the release notes and sets the
 * immediacy flag. Otherwise the description becomes an up-to-date message built from the name and
 * version code. availableVersion then holds the up-to-date title, while size, notes and flag keep
 * their null or false defaults.
 */
package dev.kiki.core.ui.model

import android.content.Context
import dev.kiki.core.R
import dev.kiki.core.extension.humanizeSize
import dev.kiki.core.update.UpdateType
import dev.kiki.core.update.model.UpdateInfo

data class UpdateModel(
    val name: String,
    val availableVersion: String,
    val description: String,
    val downloadSize: String? = null,
    val releaseNotes: String? = null,
    val isImmediateUpdate: Boolean = false
) {
    companion object {
        fun fromUpdateInfo(context: Context, it: UpdateInfo): UpdateModel {
            return if (it.isUpdateAvailable(context)) {
                UpdateModel(
                    name = it.name,
                    description = it.description,
                    downloadSize = context.getString(
                        R.string.kiki_download_size_place_holder,
                        it.downloadSize.humanizeSize(context)
                    ),
                    releaseNotes = it.releaseNotes.joinToString(",\n"),
                    availableVersion = context.getString(
                        R.string.kiki_available_version_place_holder, it.availableVersionName
                    ),
                    isImmediateUpdate = it.updateType == UpdateType.IMMEDIATE
                )
            } else {
                // This branch leaves downloadSize and releaseNotes null, so views have to handle
                // missing values.
                UpdateModel(
                    name = it.name,
                    description = context.getString(
                        R.string.kiki_up_to_date_description_place_holder,
                        it.name,
                        it.availableVersionCode
                    ),
                    availableVersion = context.getString(R.string.kiki_up_to_date_title)
                )
            }
        }
    }
}
