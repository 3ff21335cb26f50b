/*
 * An installation ends as success or failure, and each says whether a run button shows.
 */
package dev.kiki.core.installer.model

sealed class InstallationResult {
    abstract val isRunButtonVisible: Boolean

    data class Succeed(
        override val isRunButtonVisible: Boolean
    ) : InstallationResult()

    data class Failure(
        val statusCode: Int
    ) : InstallationResult() {
        /**
         * Starts hidden, and only Failure itself may change it.
         */
        override var isRunButtonVisible: Boolean = false
            private set
    }
}
