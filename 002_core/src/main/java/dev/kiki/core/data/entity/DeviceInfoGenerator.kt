package dev.kiki.core.data.entity

import android.os.Build

/**
 * File-private fallback text; it does not clash with ErrorCode.UNKNOWN, which is always qualified.
 */
private const val UNKNOWN = "UNKNOWN"

object DeviceInfoGenerator {
    /**
     * Manufacturer and model of the device, e.g. "Google Pixel 7"; a blank part is sent as
     * UNKNOWN.
     */
    fun getDeviceInfo(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ") { it?.takeIf(String::isNotBlank) ?: UNKNOWN }
}
