package dev.kiki.core.download

/**
 * Deprecation messages for values that a planned optimization replaces.
 */
object FutureOptimization {
    const val BATCH_PROGRESS_UPDATES =
        "Progress is to be reported in batches, no longer on a fixed interval or above a minimum length"
}
