/*
 * Wraps the given throwable as one more sealed subtype of UpdateInfoException.
 */
package dev.kiki.core.install

class ServerException(throwable: Throwable) : UpdateInfoException(throwable)
