/*
 * Resolves a theme attribute through the context's theme, following references, and returns its
 * raw data as a color.
 */
package dev.kiki.core.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

@ColorInt fun Context.getColorAttribute(@AttrRes resourceId : Int) : Int {
	val value = TypedValue()
	theme.resolveAttribute(resourceId, value, true)
	return value.data
}
