/*
 * Keeps one process-wide registry of shared objects keyed by fully qualified class name, filled
 * once by initialize and read back through the reified get. initialize runs a fixed sequence of
 * register steps, and some later steps read entries stored by earlier ones: registerUpdateService
 * needs AppInfoDataSource, and registerRequestProperties needs SettingLocalDataSource and Context.
 * Debug services are copied in first, so any later entry under the same key replaces them. Every
 * caller of get receives the same stored instance, not a new one.
 */
package dev.kiki.core.servicelocator

import android.content.Context
import android.content.res.Resources
import android.os.Build
import com.google.gson.GsonBuilder
import dev.kiki.core.DebugServiceLocator
import dev.kiki.core.data.dto.RequestProperties
import dev.kiki.core.data.entity.DeviceInfoGenerator
import dev.kiki.core.data.local.SettingLocalDataSource
import dev.kiki.core.datasource.AppInfoDataSource
import dev.kiki.core.datasource.SettingsSharedDataSource
import dev.kiki.core.download.Downloader
import dev.kiki.core.helper.AppViewModelStoreOwner
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.helper.GlobalDispatchers
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.installer.obb.ObbFileDataSource
import dev.kiki.core.installer.obb.ObbRepository
import dev.kiki.core.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.core.installer.sessionapiinstall.SaiInstallFileDataSource
import dev.kiki.core.installer.sessionapiinstall.SaiInstallLocalDataSource
import dev.kiki.core.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.core.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.core.installer.sessionapiinstall.progress.PackageInstallerHelper
import dev.kiki.core.installer.sessionapiinstall.progress.SaiInstallProgressDataSource
import dev.kiki.core.installer.sessionapiinstall.progress.SaiProgressRepository
import dev.kiki.core.installer.sessionapiinstall.state.SaiInstallStateDataSource
import dev.kiki.core.installer.sessionapiinstall.state.SaiInstallStateRepository
import dev.kiki.core.installer.sessionapiinstall.state.SaiSessionStateDataSource
import dev.kiki.core.sharedsystem.NativeLibraryFinder
import dev.kiki.core.sharedsystem.SharedFeatureProvider
import dev.kiki.core.sharedsystem.SharedLibraryInfoProvider
import dev.kiki.core.sharedsystem.SharedSystemInfoProvider
import dev.kiki.core.storage.DownloadFileSystemHelper
import dev.kiki.core.storage.fecade.StorageManager
import dev.kiki.core.update.ConfigRepository
import dev.kiki.core.update.UpdateRepository
import dev.kiki.core.update.UpdateService
import dev.kiki.core.update.datasource.ApplicationStatusLocalDataSource
import dev.kiki.core.util.logging.LogcatWriter
import dev.kiki.core.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * As an object, the map and its entries live for the whole process and are shared by all callers.
 */
@Suppress("UNCHECKED_CAST")
internal object ServiceLocator {
    /**
     * Plain unsynchronized HashMap; it is public because the public inline get and getKeyOfClass
     * are inlined at call sites and cannot reach private members.
     */
    val servicesMap: HashMap<String, Any> = HashMap()

    /**
     * Uses the Java binary name, so for Resources.Theme the key is
     * "android.content.res.Resources$Theme", the same string registerTheme stores under because
     * both sides use ::class.java.name.
     */
    inline fun <reified T> getKeyOfClass(): String = T::class.java.name

    /**
     * Calling this again re-runs DebugServiceLocator.initialize and overwrites every key with
     * fresh instances, so objects fetched earlier are no longer the ones stored.
     */
    fun initialize(context: Context) {
        // Runs first so that debug entries act as defaults that the core registrations below
        // override on a shared key.
        registerDebugServices(context)
        registerSharedDataSources()
        // Must run before registerRequestProperties, which reads the Context stored here.
        registerCoreServices(context)
        // Must run before registerUpdateService and registerRequestProperties, which cast the
        // AppInfoDataSource and SettingLocalDataSource entries stored here.
        registerSettingsDataSources()
        registerStorageManager()
        registerDownloadServices()
        registerObbServices()
        registerSaiInstallServices()
        registerUpdateUseCases()
        registerConfigRepository()
        registerSharedSystemServices()
        registerUpdateService()
        setupLogging()
        registerTheme(context)
        registerRequestProperties()
    }

    private fun registerDebugServices(context: Context) {
        DebugServiceLocator.initialize(context)
        servicesMap.putAll(DebugServiceLocator.getAll())
    }

    private fun registerSharedDataSources() {
        servicesMap[SettingsSharedDataSource::class.java.name] = SettingsSharedDataSource()
        servicesMap[ApplicationStatusLocalDataSource::class.java.name] =
            ApplicationStatusLocalDataSource()
    }

    private fun registerTheme(context: Context) {
        // Stores the theme of the context handed to initialize, not a theme of any later activity.
        servicesMap[Resources.Theme::class.java.name] = context.theme
    }

    private fun registerSettingsDataSources() {
        servicesMap[SettingsSharedDataSource::class.java.name] = SettingsSharedDataSource()
        servicesMap[SettingLocalDataSource::class.java.name] = SettingLocalDataSource()
        servicesMap[AppInfoDataSource::class.java.name] = AppInfoDataSource()
    }

    private fun registerStorageManager() {
        servicesMap[StorageManager::class.java.name] = StorageManager()
    }

    private fun registerDownloadServices() {
        servicesMap[DownloadFileSystemHelper::class.java.name] = DownloadFileSystemHelper()
        servicesMap[Downloader::class.java.name] = Downloader()
    }

    private fun registerCoreServices(context: Context) {
        servicesMap[Context::class.java.name] = context
        servicesMap[BuildInfo::class.java.name] = BuildInfo()
        // Argument order is main, IO, then default dispatcher.
        servicesMap[GlobalDispatchers::class.java.name] = GlobalDispatchers(
            Dispatchers.Main,
            Dispatchers.IO,
            Dispatchers.Default
        )
        servicesMap[AppViewModelStoreOwner::class.java.name] = AppViewModelStoreOwner()
    }

    private fun registerObbServices() {
        servicesMap[ObbFileDataSource::class.java.name] =
            ObbFileDataSource()
        servicesMap[ObbRepository::class.java.name] =
            ObbRepository()
    }

    private fun registerSaiInstallServices() {
        servicesMap[SaiInstallModelHolder::class.java.name] = SaiInstallModelHolder()
        // On devices below API 21 no PackageInstallerHelper entry exists, so code asking for it
        // there finds no entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            servicesMap[PackageInstallerHelper::class.java.name] = PackageInstallerHelper()
        }
        servicesMap[SaiInstallProgressDataSource::class.java.name] = SaiInstallProgressDataSource()
        servicesMap[SaiProgressRepository::class.java.name] = SaiProgressRepository()
        servicesMap[SaiInstallStateDataSource::class.java.name] = SaiInstallStateDataSource()
        servicesMap[SaiInstallStateRepository::class.java.name] = SaiInstallStateRepository()
        servicesMap[PackageInstallerSessionUtils::class.java.name] = PackageInstallerSessionUtils()
        servicesMap[SaiSessionStateDataSource::class.java.name] = SaiSessionStateDataSource()
        servicesMap[SaiInstallFileDataSource::class.java.name] = SaiInstallFileDataSource()
        servicesMap[SaiInstallLocalDataSource::class.java.name] = SaiInstallLocalDataSource()
        servicesMap[SaiInstallRepository::class.java.name] = SaiInstallRepository()
    }

    private fun registerUpdateUseCases() {
        servicesMap[UpdateRepository::class.java.name] = UpdateRepository()
        servicesMap[UpdateStateUseCase::class.java.name] = UpdateStateUseCase()
    }

    private fun registerConfigRepository() {
        servicesMap[ConfigRepository::class.java.name] = ConfigRepository()
    }

    private fun registerSharedSystemServices() {
        servicesMap[SharedFeatureProvider::class.java.name] = SharedFeatureProvider()
        servicesMap[NativeLibraryFinder::class.java.name] = NativeLibraryFinder()
        servicesMap[SharedLibraryInfoProvider::class.java.name] = SharedLibraryInfoProvider()
        servicesMap[SharedSystemInfoProvider::class.java.name] = SharedSystemInfoProvider()
    }

    /**
     * Connect and read timeouts are both 60 seconds; the write timeout keeps OkHttp's default.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Gson uses its default configuration; Retrofit rejects a base URL that does not end with "/",
     * so whatever getBaseUrl returns must keep the trailing slash.
     */
    private fun createRetrofit(okHttp: OkHttpClient, baseUrl: String): Retrofit {
        val gson = GsonBuilder().create()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttp)
            .build()
    }

    private fun registerUpdateService() {
        // The cast throws if registerSettingsDataSources has not stored this key yet.
        val appInfoDataSource = servicesMap[AppInfoDataSource::class.java.name] as AppInfoDataSource
        // The literal URL is passed to getBaseUrl, and whatever that call returns becomes the
        // Retrofit base URL for every UpdateService request.
        val retrofit = createRetrofit(createHttpClient(), appInfoDataSource.getBaseUrl("https://api.update-service.example/sdk/"))
        // Retrofit builds a proxy implementing the UpdateService interface, and that proxy is what
        // get returns for this key.
        servicesMap[UpdateService::class.java.name] = retrofit.create(UpdateService::class.java)
    }

    private fun setupLogging() {
        // VERBOSE as the threshold means the logcat writer is given every log level.
        Logger.setup(LogcatWriter(Logger.VERBOSE))
    }

    /**
     * All values are read once here, so a later locale change or client id change is not reflected
     * in the stored RequestProperties.
     */
    private fun registerRequestProperties() {
        val clientId =
            (servicesMap.get(SettingLocalDataSource::class.java.name) as SettingLocalDataSource).clientId
        // Reads the installed version code through the Context stored by registerCoreServices.
        val versionCode =
            PackageManager.getInstalledVersionCode(servicesMap.get(Context::class.java.name) as Context)
        val osApi = Build.VERSION.SDK_INT
        // Only the language part of the default locale is sent, for example "en" for en_US.
        val language = Locale.getDefault().language
        val protocolVersion = "1"
        val device = DeviceInfoGenerator.getDeviceInfo()

        val requestProperties = RequestProperties(
            clientId = clientId,
            applicationVersionCode = versionCode,
            osApi = osApi,
            protocolVersion = protocolVersion,
            osLanguage = language,
            deviceInfo = device
        )

        servicesMap[RequestProperties::class.java.name] = requestProperties
    }

    /**
     * Looks up by T's class name and casts the stored object to T; a type never registered has no
     * entry in the map.
     */
    inline fun <reified T> get(): T {
        return servicesMap.get(getKeyOfClass<T>()) as T
    }
}
