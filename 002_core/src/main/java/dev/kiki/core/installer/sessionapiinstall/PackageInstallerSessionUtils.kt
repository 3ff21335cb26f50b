/*
 * Queries and abandons this app's package installer sessions, reaching PackageInstaller through a
 * Context taken from ServiceLocator on first use.
 */
package dev.kiki.core.installer.sessionapiinstall

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.core.servicelocator.ServiceLocator

class PackageInstallerSessionUtils {
    /**
     * Resolved on first access; the cast throws if the map has no Context under this key.
     */
    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun abandonSessionsIfExists(): Boolean {
        // True whenever nothing throws, even if no session matched; an exception stops the
        // remaining abandons and yields false.
        return runCatching {
            val installer = context.packageManager.packageInstaller
            val mySessions = installer.mySessions
            mySessions.filter { it.appPackageName == context.packageName }
                .forEach {
                    installer.abandonSession(
                        it.sessionId
                    )
                }
        }.isSuccess
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSessionPackageName(sessionId: Int): String? {
        return runCatching {
            val installer = context.packageManager.packageInstaller
            installer.getSessionInfo(sessionId)
        }.getOrNull()?.appPackageName
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun retrievePackageName(packageName: String?, sessionId: Int): String? {
        // A non-blank argument wins; otherwise null if the lookup throws or finds no session.
        return if (!packageName.isNullOrBlank()) {
            packageName
        } else {
            getSessionPackageName(sessionId)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun isBazaarSession(sessionId: Int): Boolean {
        val installer = context.packageManager.packageInstaller
        val mySessions = installer.mySessions
        // Not wrapped in runCatching, so exceptions reach the caller.
        return mySessions.any { it.sessionId == sessionId }
    }
}
