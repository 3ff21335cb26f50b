package dev.kiki.core.installer.sessionapiinstall.exception

/**
 * Thrown if SAI is used while its usage is disabled.
 */
class DisabledSaiUsageException(message: String) : RuntimeException(message)
