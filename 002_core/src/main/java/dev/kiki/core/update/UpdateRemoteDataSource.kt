/*
 * Fetches update and download metadata from the server on the IO dispatcher and returns each
 * outcome as an Either, so callers get a Failure instead of a thrown exception. Both calls build
 * the same request body through buildUpdateInfoRequestDto. That body gathers the installed version
 * code, certificate fragments, split and OBB hashes, shared system info and request properties.
 * Dependencies are looked up lazily in ServiceLocator on first use, so they must be registered
 * before either call runs.
 */
package dev.kiki.core.update

import android.content.Context
import android.os.Build
import dev.kiki.core.data.dto.RequestProperties
import dev.kiki.core.data.entity.Either
import dev.kiki.core.extension.asNetworkException
import dev.kiki.core.helper.CodingUtils
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.helper.PackageInfoHashHelper
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.model.toObbInfoDto
import dev.kiki.core.model.toSplitDto
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.sharedsystem.SharedSystemInfoProvider
import dev.kiki.core.update.mapper.toDownloadInfo
import dev.kiki.core.update.request.UpdateInfoRequestDto
import dev.kiki.core.update.response.UpdateInfoResponseDto
import kotlinx.coroutines.withContext

internal class UpdateRemoteDataSource {

    /**
     * The lazy lookup happens on first access, and if the key is absent the cast of null throws,
     * which getUpdateInfo then catches.
     */
    private val updateService: UpdateService by lazy {
        ServiceLocator.servicesMap[UpdateService::class.java.name] as UpdateService
    }

    private val context: Context by lazy { ServiceLocator.servicesMap[Context::class.java.name] as Context }

    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val sharedSystemInfoProvider: SharedSystemInfoProvider by lazy {
        ServiceLocator.servicesMap[SharedSystemInfoProvider::class.java.name] as SharedSystemInfoProvider
    }

    internal suspend fun getUpdateInfo(
        appToken: String,
    ): Either<UpdateInfoResponseDto> = withContext(globalDispatchers.IO) {
        // Building the request happens inside the try, so failures while gathering device data
        // also end up as a Failure, not only network errors.
        try {
            Either.Success(updateService.getAppUpdateInfo(buildUpdateInfoRequestDto(appToken)))
        } catch (throwable: Throwable) {
            Either.Failure(asNetworkException(throwable))
        }
    }

    internal suspend fun getDownloadInfo(
        appToken: String,
    ): Either<DownloadInfo> = withContext(globalDispatchers.IO) {
        // The mapping to DownloadInfo is also inside the try, so a response that cannot be mapped
        // becomes a Failure too.
        try {
            Either.Success(
                updateService.getAppDownloadInfo(buildUpdateInfoRequestDto(appToken))
                    .toDownloadInfo()
            )
        } catch (throwable: Throwable) {
            Either.Failure(asNetworkException(throwable))
        }
    }

    private suspend fun buildUpdateInfoRequestDto(appToken: String): UpdateInfoRequestDto {
        val sharedSystemInfo = sharedSystemInfoProvider.getSharedSystemInfo()
        // splitInfos is sent as null on platforms below Lollipop and also when the helper returns
        // null, never as an empty list in those cases.
        val splits =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PackageInfoHashHelper.getSplitApkHash()?.map { it.toSplitDto() }
            } else null

        val requestProperties =
            ServiceLocator.servicesMap[RequestProperties::class.java.name] as RequestProperties
        val versionCode = PackageManager.getInstalledVersionCode(context)
        // signs becomes null when no certificate fragments are returned.
        val sha1List = CodingUtils.getCertificateSHA1LastEightChars(context)?.toList()
        val clientInfo = sharedSystemInfo.toUpdateClientInfoRequestDto()
        // Unlike splits, the OBB list is mapped without a null check or version guard.
        val obbApks = PackageInfoHashHelper.getObbApkHash().map { it.toObbInfoDto() }

        return UpdateInfoRequestDto(
            requestProperties = requestProperties,
            appToken = appToken,
            versionCode = versionCode,
            signs = sha1List,
            updateClientInfoRequestDto = clientInfo,
            obbInfos = obbApks,
            splitInfos = splits,
        )
    }
}
