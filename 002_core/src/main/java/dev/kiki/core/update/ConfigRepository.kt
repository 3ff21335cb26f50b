/*
 * Refreshes the SDK configuration at most once per seven hours and serves the share link taken
 * from it. getSdkConfigIfNeeded reads the time of the last successful fetch from settings storage.
 * It fetches through ConfigRemoteDataSource when no time is stored or the stored time is stale,
 * and saves the share link together with the new time. getShareLink reads the stored link, or
 * builds one from the app token before any fetch has succeeded.
 */
package dev.kiki.core.update

import dev.kiki.core.data.entity.Either
import dev.kiki.core.datasource.AppInfoDataSource
import dev.kiki.core.datasource.SettingsSharedDataSource
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.util.logging.Logger

class ConfigRepository {

    companion object {
        private const val SHARE_LINK_KEY = "share_link"
        private const val CONFIG_LATEST_TIME_KEY = "config_latest_time"
    }

    private var remoteDataSource = ConfigRemoteDataSource()

    private val sharedDataSource: SettingsSharedDataSource by lazy {
        ServiceLocator.servicesMap[
            SettingsSharedDataSource::class.java.name
        ] as SettingsSharedDataSource
    }

    private val appInfoDataSource: AppInfoDataSource by lazy {
        ServiceLocator.servicesMap[
            AppInfoDataSource::class.java.name
        ] as AppInfoDataSource
    }

    internal suspend fun getSdkConfigIfNeeded() {
        val latestTime =
            sharedDataSource.get(CONFIG_LATEST_TIME_KEY, -1L)

        // A stored time of -1 means no successful fetch yet. The window is 25,200,000 ms, so a
        // fetch stored at 0 skips a call at 25,199,999 and refetches at 25,200,000.
        val currentTime = System.currentTimeMillis()

        // 7 hours
        if (latestTime != -1L && currentTime - latestTime < 7 * 60 * 60 * 1000L) return

        val appToken = appInfoDataSource.getAppToken()
        val response = remoteDataSource.getSDKConfig(appToken)

        when (response) {
            is Either.Success -> {
                val sdkConfig = response.value
                sharedDataSource.put(SHARE_LINK_KEY, sdkConfig.shareLink)
                sharedDataSource.put(CONFIG_LATEST_TIME_KEY, currentTime)
            }

            is Either.Failure -> {
                // No time is saved on failure, so the next call tries again.
                Logger.w(response.error)
            }
        }
    }

    internal fun getShareLink(): String {
        val appToken = appInfoDataSource.getAppToken()
        val defaultLink = "https://api.vendor.example/download/link/$appToken"
        return sharedDataSource.get(SHARE_LINK_KEY, defaultLink)
    }
}
