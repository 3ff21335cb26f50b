/*
 * Holds a confirmation intent together with an integer request code.
 */
package dev.kiki.core.installer.model

import android.content.Intent

data class SaiInstallUserConfirmModel(
    val confirmIntent: Intent, val requestCode: Int
)
