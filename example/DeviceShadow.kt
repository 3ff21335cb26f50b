package dev.kiki.example

import android.content.pm.SharedLibraryInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The device's part that Robolectric leaves out: its package manager answers the shared-library
 * query the update check makes, with no libraries. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DeviceShadow : ShadowApplicationPackageManager() {
    @Implementation
    protected fun getSharedLibraries(flags: Int): List<SharedLibraryInfo> = emptyList()
}
