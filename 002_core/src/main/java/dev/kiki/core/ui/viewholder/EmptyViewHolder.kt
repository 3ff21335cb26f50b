/*
 * Binds the empty placeholder row. The whole row becomes clickable through EmptyItemClickListener,
 * and its background takes the shared alpha. The item must be an EmptyItem.
 */
package dev.kiki.core.ui.viewholder

import dev.kiki.core.databinding.KikiItemFirstEmptyBinding
import dev.kiki.core.ui.Item

class EmptyViewHolder(
    private val binding: KikiItemFirstEmptyBinding
) : UpdateViewHolder<Item>(binding.root) {

    override fun onBind(item: Item) {
        item as Item.EmptyItem
        binding.run {
            root.setOnClickListener(EmptyItemClickListener(item))
            root.background.alpha = BACKGROUND_ALPHA_VALUE
        }
    }
}
