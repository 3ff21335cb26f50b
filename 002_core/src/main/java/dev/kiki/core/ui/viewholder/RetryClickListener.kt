/*
 * On click, casts the held item to ErrorItem and runs its retry callback if one is set.
 */
package dev.kiki.core.ui.viewholder

import android.view.View
import dev.kiki.core.ui.Item

internal class RetryClickListener(private val item: Item) : View.OnClickListener {
    override fun onClick(view: View?) {
        (item as Item.ErrorItem).onRetryButtonClicked?.invoke()
    }
}
