package dev.kiki.core.install

/**
 * Sealed, so every subtype lives in this package and module, and a when over them can be
 * exhaustive.
 */
sealed class UpdateInfoException(exception: Throwable)
