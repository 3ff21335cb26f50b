/*
 * A sealed holder of a cause throwable, passed around as a value and never thrown.
 */
package dev.kiki.core.install

sealed class UpdateInfoException(val throwable: Throwable)
