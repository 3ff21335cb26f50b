package dev.kiki.example

import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.SharedLibraryInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPackageInstaller

/*
 * The device's parts that Robolectric leaves out, in their plainest form, so the library's code
 * runs through them. Registered in robolectric.properties.
 */

/**
 * The package manager answers the shared-library query of the update check, with no libraries.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DeviceShadow : ShadowApplicationPackageManager() {
    @Implementation
    protected fun getSharedLibraries(flags: Int): List<SharedLibraryInfo> = emptyList()
}

/**
 * The package installer takes calls from several threads, as a device's does: the app opens its
 * session on a worker thread while the host looks for it from the main one.
 */
@Implements(PackageInstaller::class)
class DevicePackageInstallerShadow : ShadowPackageInstaller() {
    @Implementation
    @Synchronized
    override fun createSession(params: PackageInstaller.SessionParams): Int = super.createSession(params)

    @Implementation
    @Synchronized
    override fun openSession(sessionId: Int): PackageInstaller.Session = super.openSession(sessionId)

    @Implementation
    @Synchronized
    override fun abandonSession(sessionId: Int) = super.abandonSession(sessionId)

    @Implementation
    @Synchronized
    override fun getMySessions(): List<PackageInstaller.SessionInfo> = super.getMySessions()
}

/**
 * An install session takes the staging progress the app reports, and a commit keeps the app's
 * status receiver for the system's answer, which the host plays (Robolectric's own session
 * answers at once, with no status).
 */
@Implements(PackageInstaller.Session::class)
class DeviceSessionShadow : ShadowPackageInstaller.ShadowSession() {
    var statusReceiver: IntentSender? = null
        private set

    @Implementation
    protected fun setStagingProgress(progress: Float) {}

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }
}
