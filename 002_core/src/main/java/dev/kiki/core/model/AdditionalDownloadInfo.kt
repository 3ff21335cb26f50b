/*
 * Describes an extra file with its size, hash and candidate CDN addresses, and is
 * Java-serializable.
 */
package dev.kiki.core.model

import java.io.Serializable

class AdditionalDownloadInfo(
    val size: Long,
    val hash: String,
    val name: String,
    val cdnUrls: List<String>
) : Serializable
