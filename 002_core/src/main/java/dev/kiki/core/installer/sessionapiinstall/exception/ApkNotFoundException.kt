package dev.kiki.core.installer.sessionapiinstall.exception

/**
 * Thrown if there is no .apk available for installation.
 */
class ApkNotFoundException(message: String) : RuntimeException(message)
