/*
 * Settings storage backed by the SharedDataSource file named Store.
 */
package dev.kiki.core.datasource

class SettingsSharedDataSource : SharedDataSource() {

    override val fileName: String = "Store"
}
