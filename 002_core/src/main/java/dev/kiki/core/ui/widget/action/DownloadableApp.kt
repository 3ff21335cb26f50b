/*
 * Holds an app's download state and progress; assigning a null state reads back as NONE.
 */
package dev.kiki.core.ui.widget.action

import dev.kiki.core.download.progress.model.DownloadProgressInfo

open class DownloadableApp {
    var entityState: EntityState? = EntityState.NONE
        get() = field ?: EntityState.NONE

    var progressInfo: DownloadProgressInfo? = null
}
