/*
 * Shows a list of Item rows in a RecyclerView. Assigning items replaces the whole list and redraws
 * every row. getItemViewType reports each row's integer code, and onCreateViewHolder maps that
 * code back to a ViewTypes entry to inflate the matching binding and holder. onBindViewHolder then
 * passes the row at that position to the holder.
 */
package dev.kiki.core.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.databinding.KikiItemErrorBinding
import dev.kiki.core.databinding.KikiItemFirstEmptyBinding
import dev.kiki.core.databinding.KikiItemLoadingBinding
import dev.kiki.core.databinding.KikiItemUpdateInfoBinding
import dev.kiki.core.ui.ViewTypes.DATA_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.EMPTY_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.ERROR_VIEW_TYPE
import dev.kiki.core.ui.ViewTypes.LOADING_VIEW_TYPE
import dev.kiki.core.ui.viewholder.DataViewHolder
import dev.kiki.core.ui.viewholder.EmptyViewHolder
import dev.kiki.core.ui.viewholder.ErrorViewHolder
import dev.kiki.core.ui.viewholder.LoadingViewHolder
import dev.kiki.core.ui.viewholder.UpdateViewHolder

internal class UpdateAdapter : RecyclerView.Adapter<UpdateViewHolder<Item>>() {

    var items: List<Item> = emptyList()
        set(value) {
            field = value
            // Nothing is diffed between the old and new list, so every bound row is rebound, even
            // for a one-item change.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpdateViewHolder<Item> {
        // An unknown code falls back to the loading layout instead of throwing; for example, code
        // 7 matches no entry and inflates the loading row.
        val type = ViewTypes.values().firstOrNull { it.viewType == viewType }
            ?: ViewTypes.LOADING_VIEW_TYPE
        // The when covers every ViewTypes entry, so it needs no else branch.
        return when (type) {
            LOADING_VIEW_TYPE -> LoadingViewHolder(
                KikiItemLoadingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            DATA_VIEW_TYPE -> DataViewHolder(
                KikiItemUpdateInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            ERROR_VIEW_TYPE -> ErrorViewHolder(
                KikiItemErrorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            EMPTY_VIEW_TYPE -> EmptyViewHolder(
                KikiItemFirstEmptyBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    /**
     * The position must be below items.size; a larger index throws from the list lookup.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onBindViewHolder(viewHolder: UpdateViewHolder<Item>, position: Int) {
        viewHolder.onBind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
