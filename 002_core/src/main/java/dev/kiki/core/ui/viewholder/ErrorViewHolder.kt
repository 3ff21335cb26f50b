/*
 * Binds an error row: it shows the item's message, applies the shared background alpha and sends
 * retry-button clicks to the item's retry callback through RetryClickListener.
 */
package dev.kiki.core.ui.viewholder

import dev.kiki.core.databinding.KikiItemErrorBinding
import dev.kiki.core.ui.Item

class ErrorViewHolder(
    private val binding: KikiItemErrorBinding
) : UpdateViewHolder<Item>(binding.root) {

    override fun onBind(item: Item) {
        item as Item.ErrorItem
        binding.run {
            errorTextView.text = item.data.message
            root.background.alpha = BACKGROUND_ALPHA_VALUE

            errorRetryButton.setOnClickListener(RetryClickListener(item))
        }
    }
}
