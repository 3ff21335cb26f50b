/*
 * Holds a mutable, serializable installation progress value that starts at 0.
 */
package dev.kiki.core.installer.model

import java.io.Serializable

data class InstallationProgressInfo(
    var progress: Int = 0,
) : Serializable
