/*
 * Another subtype of the sealed UpdateInfoException that only carries the given throwable.
 */
package dev.kiki.core.install

class NetworkException(throwable: Throwable) : UpdateInfoException(throwable)
