/*
 * Lets a subclass of the platform session callback override only the install-session events it
 * needs, because the platform class leaves all five of them abstract.
 */
package dev.kiki.core.installer.sessionapiinstall

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * A session callback whose events do nothing unless a subclass overrides them.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
abstract class PackageInstallerSessionCallback : PackageInstaller.SessionCallback() {
    override fun onCreated(sessionId: Int) {}

    override fun onBadgingChanged(sessionId: Int) {}

    override fun onActiveChanged(sessionId: Int, active: Boolean) {}

    override fun onProgressChanged(sessionId: Int, progress: Float) {}

    /**
     * success reports whether the session's install completed.
     */
    override fun onFinished(sessionId: Int, success: Boolean) {}
}
