package dev.kiki.core.data.entity

/**
 * File-private fallback text; it does not clash with ErrorCode.UNKNOWN, which is always qualified.
 */
private const val UNKNOWN = "UNKNOWN"
