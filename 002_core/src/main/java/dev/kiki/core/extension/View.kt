/*
 * Shorthands that set a view's visibility to visible, invisible (still takes space) or gone (no
 * space).
 */
package dev.kiki.core.extension

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
