package dev.kiki.core.install

import dev.kiki.core.install.model.UpdateInfoResult

/**
 * You get events from target via this interface
 */
interface UpdateStateListener {

    /**
     * this function will be called when update status has changed such as starting, paused, resumed, and etc
     * @param updateStatus updated status
     */
    fun onUpdateStatusChanged(updateStatus: UpdateStatus)

    /**
     * notifies about downloading progress
     * @param totalBytesToDownload total file size
     * @param bytesDownloaded downloaded file size
     */
    fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long)

    /**
     * notifies about error happened in update
     * @param errorCode code of the occurred error
     */
    fun onUpdateErrorHappened(errorCode: Int)

    /**
     * notifies about the result of fetching update info
     * @param result result of updateInfo
     */
    fun onGetUpdateInfo(result: UpdateInfoResult)
}
