/*
 * A subtype of UpdateInfoException that adds nothing beyond the wrapped cause.
 */
package dev.kiki.core.install

class UnknownException(throwable: Throwable) : UpdateInfoException(throwable)
