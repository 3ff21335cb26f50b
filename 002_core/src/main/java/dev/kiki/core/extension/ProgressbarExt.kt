/*
 * Tints a progress bar's indeterminate drawable with one color, choosing the mechanism by API
 * level.
 */
package dev.kiki.core.extension

import android.graphics.PorterDuff
import android.os.Build
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

fun ProgressBar.indeterminateDrawable(@ColorInt color: Int) {
    // Before Lollipop the drawable is wrapped in a tint-aware compat drawable, tinted, then
    // unwrapped and assigned back to the property.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val wrappedDrawable = DrawableCompat.wrap(indeterminateDrawable)
        DrawableCompat.setTint(wrappedDrawable, color)
        indeterminateDrawable = DrawableCompat.unwrap(wrappedDrawable)
    } else {
        // SRC_IN keeps the drawable's alpha shape but replaces its pixels with the given color.
        indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
