/*
 * Null-coalescing helpers that replace a null primitive with zero, false or true. They are inlined
 * so each call compiles to a plain elvis check, and the warning this would normally raise is
 * suppressed.
 */
package dev.kiki.core.extension

@Suppress("NOTHING_TO_INLINE")
inline fun Int?.orZero(): Int {
    return this ?: 0
}

@Suppress("NOTHING_TO_INLINE")
inline fun Long?.orZero(): Long {
    return this ?: 0
}

@Suppress("NOTHING_TO_INLINE")
inline fun Float?.orZero(): Float {
    return this ?: 0F
}

@Suppress("NOTHING_TO_INLINE")
inline fun Double?.orZero(): Double {
    return this ?: 0.0
}

@Suppress("NOTHING_TO_INLINE")
inline fun Boolean?.orFalse(): Boolean {
    return this ?: false
}

@Suppress("NOTHING_TO_INLINE")
inline fun Boolean?.orTrue(): Boolean {
    return this ?: true
}
