/*
 * Wraps each list row in a sealed type whose view type code lets the adapter choose a layout; data
 * and error rows expose nullable click callbacks that callers assign after building the item.
 */
package dev.kiki.core.ui

import dev.kiki.core.data.entity.ErrorModel
import dev.kiki.core.ui.ViewTypes.DATA_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.EMPTY_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.ERROR_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.LOADING_VIEW_TYPE
import dev.kiki.core.ui.model.UpdateModel

sealed class Item(val viewType: Int) {
    object LoadingItem : Item(LOADING_VIEW_TYPE.viewType)

    class DataItem(val data: UpdateModel) : Item(DATA_VIEW_TYPE.viewType) {
        var onCloseButtonClicked: (() -> Unit)? = null
        var onReleaseNoteButtonClicked: (() -> Unit)? = null
    }

    class ErrorItem(val data: ErrorModel) : Item(ERROR_VIEW_TYPE.viewType) {
        var onRetryButtonClicked: (() -> Unit)? = null
    }

    /**
     * Unlike the other rows, this one must receive its click handler at construction.
     */
    class EmptyItem(val onClickItem: () -> Unit) : Item(EMPTY_VIEW_TYPE.viewType)
}
