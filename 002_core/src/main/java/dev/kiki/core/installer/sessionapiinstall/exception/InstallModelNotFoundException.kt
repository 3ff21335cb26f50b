package dev.kiki.core.installer.sessionapiinstall.exception

/**
 * Thrown if no installation model is found.
 */
class InstallModelNotFoundException(message: String) : RuntimeException(message)
