/*
 * Gives each row kind a distinct integer code for the adapter.
 */
package dev.kiki.core.ui

internal enum class ViewTypes(val viewType: Int) {
    LOADING_VIEW_TYPE(0),
    DATA_VIEW_TYPE(1),
    ERROR_VIEW_TYPE(2),
    EMPTY_VIEW_TYPE(3),
}
