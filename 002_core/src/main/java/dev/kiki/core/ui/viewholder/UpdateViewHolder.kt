/*
 * Base holder for update list rows; by default, onBind does nothing.
 */
package dev.kiki.core.ui.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class UpdateViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    open fun onBind(item: T) {}
}
