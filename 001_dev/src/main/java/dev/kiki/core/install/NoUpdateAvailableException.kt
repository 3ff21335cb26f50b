/*
 * Adds no members; callers can tell this failure apart only by its subtype.
 */
package dev.kiki.core.install

class NoUpdateAvailableException(throwable: Throwable) : UpdateInfoException(throwable)
