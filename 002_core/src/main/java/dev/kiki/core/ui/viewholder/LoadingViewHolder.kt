/*
 * Binds the loading row. It tints the indeterminate progress bar with the theme's
 * updateLoadingColor attribute and applies the shared background alpha. It reads nothing from the
 * item.
 */
package dev.kiki.core.ui.viewholder

import dev.kiki.core.R
import dev.kiki.core.databinding.KikiItemLoadingBinding
import dev.kiki.core.extension.indeterminateDrawable
import dev.kiki.core.ui.Item
import dev.kiki.core.util.getColorAttribute

class LoadingViewHolder(
    private val binding: KikiItemLoadingBinding
) : UpdateViewHolder<Item>(binding.root) {

    override fun onBind(item: Item) {
        // The base onBind does nothing, so this call has no effect.
        super.onBind(item)
        binding.run {
            val progressbarColor = root.context.getColorAttribute(R.attr.updateLoadingColor)
            progressbar.indeterminateDrawable(progressbarColor)
            root.background.alpha = BACKGROUND_ALPHA_VALUE
        }
    }
}
