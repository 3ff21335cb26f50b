package dev.kiki.core.util

import android.content.res.Resources

/**
 * Height of the display in pixels.
 */
fun displayHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
