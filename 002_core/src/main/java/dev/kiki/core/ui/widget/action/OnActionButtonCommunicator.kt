package dev.kiki.core.ui.widget.action

/**
 * Callbacks a host implements to receive clicks on three action buttons.
 */
interface OnActionButtonCommunicator {
    fun onFreeUpStorageButtonClicked()
    fun onPrimaryActionButtonClicked()
    fun onDownloadActionButtonClicked()
}
