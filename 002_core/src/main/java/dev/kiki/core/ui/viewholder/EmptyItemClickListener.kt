/*
 * On click, casts the held item to EmptyItem and runs its onClickItem callback.
 */
package dev.kiki.core.ui.viewholder

import android.view.View
import dev.kiki.core.ui.Item

internal class EmptyItemClickListener(private val item: Item) : View.OnClickListener {
    override fun onClick(view: View?) {
        (item as Item.EmptyItem).onClickItem.invoke()
    }
}
