/*
 * Pairs each entity kind with its storage subfolder and file extension.
 */
package dev.kiki.core.storage.behaviour.base

@Suppress("SpellCheckingInspection")
enum class EntityType(
    val storageFolderPath: String,
    val storageFileExtension: String,
) {
    APP(
        "apk",
        ".apk",
    ),
    OBB(
        "obb",
        "",
    ),
}
