package dev.kiki.core.update

/**
 * The server sends the type as an index into these values; an unknown index falls back to the
 * first one, so the update that the user may postpone comes first.
 */
enum class UpdateType {
    FLEXIBLE,
    IMMEDIATE,
}
