/*
 * Reads values the host app declares as manifest meta-data, using a Context taken from the service
 * locator. Each call queries the package manager again; a missing token throws, while a missing
 * base URL falls back to the caller's default.
 */
package dev.kiki.core.datasource

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import dev.kiki.core.servicelocator.ServiceLocator

class AppInfoDataSource {

    /**
     * Resolved on first use, so a Context must already be registered under its class name, or the
     * cast fails.
     */
    private val context: Context by lazy {
        ServiceLocator.servicesMap[Context::class.java.name] as Context
    }

    fun getAppToken(): String {
        val application: ApplicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        val metaData = application.metaData
        // Bundle.get with toString accepts a non-string token value, unlike the getString used for
        // the base URL.
        return metaData?.get("dev.kiki.core.APP_TOKEN")?.toString()
            ?: throw IllegalStateException("missing appToken, please add your app token in manifest file")
    }

    /**
     * The update server's base URL from the manifest meta-data, read like the app token; [default]
     * when the app declares none.
     */
    fun getBaseUrl(default: String): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("dev.kiki.core.BASE_URL") ?: default
}
