/*
 * Lists the four temp file kinds: internal or external, plain or patch.
 */
package dev.kiki.core.storage.behaviour.base

enum class TempFileType {
    INTERNAL_TEMP,
    EXTERNAL_TEMP,
    INTERNAL_PATCH_TEMP,
    EXTERNAL_PATCH_TEMP,
}
