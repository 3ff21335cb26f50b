/*
 * Binds a data row of the update list. It shows the name, a bold version, an optional download
 * size, release notes and the app icon, and wires the close and release-note buttons to the item's
 * optional callbacks. Listeners are set again on each bind, so a recycled holder calls the current
 * item's callbacks.
 */
package dev.kiki.core.ui.viewholder

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import dev.kiki.core.R
import dev.kiki.core.databinding.KikiItemUpdateInfoBinding
import dev.kiki.core.extension.getAppIcon
import dev.kiki.core.extension.invisible
import dev.kiki.core.extension.visible
import dev.kiki.core.helper.PackageManager
import dev.kiki.core.ui.Item
import dev.kiki.core.util.getColorAttribute

class DataViewHolder(
    private val binding: KikiItemUpdateInfoBinding
) : UpdateViewHolder<Item>(binding.root) {



    /**
     * Colors the whole release-note label with the theme's updateButtonColor attribute. It runs at
     * the end of each bind.
     */
    private fun initReleaseNoteButton(binding: KikiItemUpdateInfoBinding) {
        val uiActionColor = binding.root.context.getColorAttribute(R.attr.updateButtonColor)
        binding
            .releaseNoteButton.text =
            SpannableString(binding.root.context.getString(R.string.kiki_release_note_action)).apply {
                setSpan(
                    ForegroundColorSpan(uiActionColor),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
    }

    private fun setVersionText(binding: KikiItemUpdateInfoBinding, versionText: String) =
        with(binding) {
            // The span runs from 0 to length, so the entire version string is bold.
            version.text = SpannableString(versionText).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

        }

    override fun onBind(item: Item) {
        // Unchecked cast: the adapter must pass only DataItem here, or binding throws
        // ClassCastException.
        item as Item.DataItem
        binding.run {
            name.text = item.data.name
            setVersionText(this,item.data.availableVersion)
            downloadSize.apply {
                // A null or empty size makes the view GONE, so it takes no layout space.
                visibility = if (!item.data.downloadSize.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
            downloadSize.text = item.data.downloadSize
            releaseNoteTextView.text = item.data.releaseNotes
            description.text = item.data.description
            icon.setImageDrawable(
                PackageManager.getPackageInfo(root.context).getAppIcon(root.context)
            )
            // Immediate updates get no visible close button, so the row cannot be dismissed.
            // Otherwise the close button shows and calls the item's callback if one is set.
            if (item.data.isImmediateUpdate) closeButton.invisible()
            else {
                closeButton.visible()
                closeButton.setOnClickListener {
                    item.onCloseButtonClicked?.invoke()
                }
            }
            releaseNoteButton.apply {
                // The release-note button appears only when the notes are non-null and non-empty.
                visibility = if (!item.data.releaseNotes.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
            releaseNoteButton.setOnClickListener { item.onReleaseNoteButtonClicked?.invoke() }
            root.background.alpha = BACKGROUND_ALPHA_VALUE
            initReleaseNoteButton(this)
        }
    }

}
