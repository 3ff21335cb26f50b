@file:JvmName("DownloadComponentKt")

package dev.kiki.core.download.model

/**
 * Hash strings in the download info are parsed with this radix, as hexadecimal.
 */
const val RADIX_BIG_INTEGER = 16
