/*
 * Retrofit interface for the update check, download info and SDK config endpoints. Both POST calls
 * send the same UpdateInfoRequestDto body but return different response types. The GET call fills
 * the path placeholder from appToken, and all paths resolve against Retrofit's base URL.
 */
package dev.kiki.core.update

import dev.kiki.core.download.response.DownloadInfoResponseDto
import dev.kiki.core.update.request.UpdateInfoRequestDto
import dev.kiki.core.update.response.SDKConfigResponseDto
import dev.kiki.core.update.response.UpdateInfoResponseDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

internal interface UpdateService {

    companion object {
        private const val CHECK_UPDATE_END_POINT = "check-app-update/"
        private const val DOWNLOAD_UPDATE_END_POINT = "download-update/"
        private const val APP_TOKEN_PATH = "APP_TOKEN"
        private const val SDK_CONFIG_END_POINT = "config/{$APP_TOKEN_PATH}"
    }

    @POST(CHECK_UPDATE_END_POINT)
    suspend fun getAppUpdateInfo(
        @Body updateInfoRequestDto: UpdateInfoRequestDto,
    ): UpdateInfoResponseDto

    @POST(DOWNLOAD_UPDATE_END_POINT)
    suspend fun getAppDownloadInfo(
        @Body updateInfoRequestDto: UpdateInfoRequestDto,
    ): DownloadInfoResponseDto

    @GET(SDK_CONFIG_END_POINT)
    suspend fun getSdkConfig(
        @Path(APP_TOKEN_PATH) appToken: String,
    ): SDKConfigResponseDto
}
