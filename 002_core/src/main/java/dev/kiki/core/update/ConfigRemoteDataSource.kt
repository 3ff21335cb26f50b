/*
 * Fetches the SDK configuration for an app token on the IO dispatcher. It maps the response to an
 * SDKConfig and wraps any thrown error as a network failure, returning either one in an Either.
 */
package dev.kiki.core.update

import dev.kiki.core.data.entity.Either
import dev.kiki.core.extension.asNetworkException
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.model.SDKConfig
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.update.mapper.toSdkConfig

import kotlinx.coroutines.withContext

class ConfigRemoteDataSource {

    /**
     * Looked up in the service locator on first use, so a missing or wrongly typed entry throws at
     * that first access.
     */
    private val updateService: UpdateService by lazy {
        ServiceLocator.servicesMap[
            UpdateService::class.java.name
        ] as UpdateService
    }

    private val globalDispatchers: GlobalDispatchers by lazy {
        ServiceLocator.servicesMap[
            GlobalDispatchers::class.java.name
        ] as GlobalDispatchers
    }

    internal suspend fun getSDKConfig(appToken: String): Either<SDKConfig> =
        withContext(globalDispatchers.IO) {
            return@withContext try {
                val response = updateService.getSdkConfig(appToken)
                Either.Success(response.toSdkConfig())
            } catch (th: Throwable) {
                Either.Failure(asNetworkException(th))
            }
        }
}
