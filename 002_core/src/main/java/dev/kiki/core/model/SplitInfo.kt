/*
 * Names a split with its hash and copies both fields into the request DTO.
 */
package dev.kiki.core.model

import dev.kiki.core.update.request.SplitInfoDto

class SplitInfo(
    val name: String,
    val hash: String
)

fun SplitInfo.toSplitDto(): SplitInfoDto {
    return SplitInfoDto(
        name = this.name, hash = this.hash
    )
}
