package dev.kiki.core.installer.sessionapiinstall.exception

/**
 * Thrown if merging .apk files fails.
 */
class ApkMergeException(message: String) : RuntimeException(message)
