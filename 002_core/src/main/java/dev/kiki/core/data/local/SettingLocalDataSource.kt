/*
 * Supplies the client id that identifies this installation to the update server: a random UUID
 * made on first read and stored through a value holder over the settings store under
 * KEY_CLIENT_ID.
 */
package dev.kiki.core.data.local

import dev.kiki.core.datasource.DataSourceValueHolder
import dev.kiki.core.datasource.SettingsSharedDataSource
import dev.kiki.core.servicelocator.ServiceLocator
import java.util.UUID

class SettingLocalDataSource {
    private val sharedDataSource by lazy {
        ServiceLocator.servicesMap[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
    }

    /**
     * Passing sharedDataSource here reads it during construction, so a SettingsSharedDataSource
     * must already be in the ServiceLocator by then.
     */
    private val clientIdHolder = DataSourceValueHolder(sharedDataSource, KEY_CLIENT_ID, "")
    private var storedClientId: String by clientIdHolder

    /**
     * Made once, on the first read, and kept, so the server sees one client per installation.
     */
    val clientId: String
        get() {
            if (storedClientId.isEmpty()) {
                storedClientId = UUID.randomUUID().toString()
            }
            return storedClientId
        }

    private companion object {
        const val KEY_CLIENT_ID = "client_id"
    }
}
