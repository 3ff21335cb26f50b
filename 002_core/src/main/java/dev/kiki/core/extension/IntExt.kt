/*
 * Maps an ordinal to its enum constant; out-of-range ordinals give the defaultValue constant.
 */
package dev.kiki.core.extension

inline fun <reified E : Enum<E>> Int.toEnum(defaultValue: Int = 0): E {
    return enumValues<E>().getOrElse(this) { enumValues<E>()[defaultValue] }
}
