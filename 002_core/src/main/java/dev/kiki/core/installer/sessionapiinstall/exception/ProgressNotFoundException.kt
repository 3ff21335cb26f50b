package dev.kiki.core.installer.sessionapiinstall.exception

/**
 * Thrown if no installation progress is found.
 */
class ProgressNotFoundException(message: String) : RuntimeException(message)
