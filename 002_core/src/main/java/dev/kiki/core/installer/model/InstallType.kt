/*
 * Install methods, each with its log name.
 */
package dev.kiki.core.installer.model

enum class InstallType(val actionLogName: String) {
    LEGACY("legacy"),
    SESSION_API("session_api");

    companion object {
        /**
         * An index such as 5 or -1 throws, so it falls back to LEGACY.
         */
        fun getTypeOrDefault(value: Int): InstallType = runCatching {
            InstallType.entries[value]
        }.getOrDefault(LEGACY)
    }
}
