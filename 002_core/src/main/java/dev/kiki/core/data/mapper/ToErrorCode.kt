/*
 * Maps an integer to the first ErrorCode with that value, else UNKNOWN.
 */
package dev.kiki.core.data.mapper

import dev.kiki.core.data.entity.ErrorCode

fun Int.toErrorCode(): ErrorCode = ErrorCode.values().firstOrNull { it.value == this } ?: ErrorCode.UNKNOWN
