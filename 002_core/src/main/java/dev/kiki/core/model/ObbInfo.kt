/*
 * Names an OBB file with its hash and maps both fields one-to-one into the request DTO.
 */
package dev.kiki.core.model

import dev.kiki.core.update.request.ObbInfoDto

class ObbInfo(
    val name: String,
    val hash: String,
)

fun ObbInfo.toObbInfoDto(): ObbInfoDto {
    return ObbInfoDto(
        name = this.name,
        hash = this.hash
    )
}
