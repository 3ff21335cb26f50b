/*
 * Describes a diff download; its hash is a BigInteger, while the old version's hash stays a
 * string.
 */
package dev.kiki.core.model

import java.math.BigInteger

class DiffDownloadInfo(
    val url: List<String>,
    val size: Long,
    val hash: BigInteger,
    val upgradeVersionCode: Long,
    val oldVersionHash: String
)
