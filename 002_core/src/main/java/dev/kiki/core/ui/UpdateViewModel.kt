/*
 * Drives an update screen backed by a RecyclerView. It shows a loading list, fetches update info
 * from the repository, and swaps the loading row for either a retryable error row or a data row.
 * When an update is available, it merges the entity-state and download-progress flows into one
 * DownloadableApp stream; otherwise it posts an up-to-date state. Button handlers start, stop or
 * dismiss according to the last state. Scroll callbacks sum a scroll offset and, when it stays
 * under a dimension threshold, either snap the view back to that threshold or dismiss it.
 */
package dev.kiki.core.ui

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.R
import dev.kiki.core.data.entity.Either
import dev.kiki.core.download.progress.model.DownloadProgressInfo
import dev.kiki.core.installer.UpdateStateUseCase
import dev.kiki.core.model.DownloadInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.ui.model.UpdateModel
import dev.kiki.core.ui.widget.action.DownloadableApp
import dev.kiki.core.ui.widget.action.EntityState
import dev.kiki.core.update.UpdateRepository
import dev.kiki.core.update.mapper.toDownloadInfo
import dev.kiki.core.update.mapper.toUpdateInfo
import dev.kiki.core.util.displayHeight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class UpdateViewModel : ViewModel() {
    private companion object {
        /**
         * Fraction of scrollMinThreshold that splits snapping back from dismissing in
         * showOrDismiss; with a threshold of 200 px the cut is 140 px.
         */
        const val MIN_THRESHOLD_MULTIPLIER = 0.7f
    }

    private val items = MutableLiveData<List<Item>>()
    internal val itemLiveData: LiveData<List<Item>> = items

    /**
     * Carries the index of the row that changed, which after a fetch is the last row.
     */
    private val notifyData = MutableLiveData<Int>()
    internal val notifyLiveData: LiveData<Int> = notifyData

    private val downloadableAppData = MutableLiveData<DownloadableApp>()
    internal val downloadableData: LiveData<DownloadableApp> = downloadableAppData
    /**
     * Last value handed to postValue, so updateDownloadState merges against it even before the
     * main thread applies it to downloadableAppData.
     */
    private var postedDownloadableApp: DownloadableApp? = null

    private val showUpdateButtonData = MutableLiveData<Unit>()
    internal val showUpdateButtonLiveData: LiveData<Unit> = showUpdateButtonData

    private val onReleaseButtonData = MutableLiveData<Unit>()
    internal val onReleaseButtonLiveData: LiveData<Unit> = onReleaseButtonData

    private val freezeScrollData = MutableLiveData<Unit>()
    internal val freezeScrollLiveData: LiveData<Unit> = freezeScrollData

    /**
     * The list given to items; later row swaps mutate it in place and are announced only through
     * notifyData.
     */
    private val itemList = mutableListOf<Item>()

    /**
     * Both services are looked up by class name on first use and then kept.
     */
    private val updateRepository: UpdateRepository by lazy {
        ServiceLocator.servicesMap[UpdateRepository::class.java.name] as UpdateRepository
    }
    private val updateStateUseCase: UpdateStateUseCase by lazy {
        ServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private val dismissViewData = MutableLiveData<Unit>()
    internal val dismissViewLiveData: LiveData<Unit> = dismissViewData

    private val scrollToMinThresholdData = MutableLiveData<Int>()
    internal val scrollToMinThresholdLiveData: LiveData<Int> = scrollToMinThresholdData

    private var dismissRequested: Boolean = false

    private var scrollState: Int = RecyclerView.SCROLL_STATE_IDLE
    /**
     * Running sum of dy from onRecyclerViewScrolled; only scrollToMinThreshold resets it, to the
     * threshold itself.
     */
    private var scrollOffset: Int = 0
    /**
     * True while a snap, freeze or dismissal is under way, so onRecyclerViewScrolled ignores
     * deltas; onScrollStateChanged clears it at the next idle state.
     */
    private var scrollManually = false

    /**
     * Pixel threshold read from a dimension resource through the Context registered in
     * ServiceLocator, truncated to Int.
     */
    private val scrollMinThreshold by lazy {
        (ServiceLocator.servicesMap[Context::class.java.name] as Context).resources.getDimension(R.dimen.kiki_update_threshold_view).toInt()
    }

    private var updateJob: Job? = null

    private var downloadInfo: DownloadInfo? = null

    internal fun onViewCreated(context: Context) {
        // Starts with two rows, an empty row then a loading row; the fetch result replaces the
        // last one. The retry button calls this method again, which clears and starts over.
        itemList.clear()
        itemList.addAll(getLoadingItems())
        items.value = itemList
        viewModelScope.launch {
            when (val result = updateRepository.getUpdateInfo()) {
                is Either.Failure -> {
                    val error = result.error
                    // Drops the loading row; the empty row stays at index 0, so getLastIndex
                    // returns 1 for the new row.
                    itemList.removeLast()
                    itemList += Item.ErrorItem(data = error).apply {
                        onRetryButtonClicked = {
                            onViewCreated(context)
                        }
                    }
                    notifyData.value = getLastIndex()
                }
                is Either.Success -> {
                    val updateInfoDto = result.value
                    // Runs before the listeners start, so a download already in progress shows as
                    // DOWNLOADING with its first progress value.
                    restoreDownloadState()
                    downloadInfo = updateInfoDto.downloadInfoResponseDto?.toDownloadInfo()
                    itemList.removeLast()
                    itemList += Item.DataItem(UpdateModel.fromUpdateInfo(
                            context,
                            updateInfoDto.toUpdateInfo())).apply {
                        onCloseButtonClicked = {
                            dismissView()
                        }
                        onReleaseNoteButtonClicked = {
                            onReleaseButtonData.value = Unit
                        }
                    }
                    notifyData.value = getLastIndex()
                    showUpdateButtonData.value = Unit
                    // An up-to-date app posts UP_TO_DATE and collects no flows; otherwise two
                    // collectors run until viewModelScope is cancelled.
                    if (!updateInfoDto.toUpdateInfo().isUpdateAvailable(context)) {
                        updateDownloadState(entityState = EntityState.UP_TO_DATE, downloadProgressInfo = null)
                    } else {
                        listenOnEntityStatusChanged()
                        listenOnDownloadProgressChanged()
                    }
                }
            }
        }
    }

    private suspend fun restoreDownloadState() {
        if (updateRepository.isDownloadRunning) {
            // Suspends until progressFlow emits once or completes.
            val downloadProgressInfo: DownloadProgressInfo? = updateRepository.progressFlow.firstOrNull()
            updateDownloadState(entityState = EntityState.DOWNLOADING, downloadProgressInfo = downloadProgressInfo)
        }
    }

    private fun getLastIndex(): Int {
        return itemList.size - 1
    }

    private fun getLoadingItems(): List<Item> {
        return listOf(Item.EmptyItem { onEmptyItemClicked() }, Item.LoadingItem)
    }

    internal fun onUpdateButtonClicked() {
        // The state is read at click time, before the job is launched.
        val entityState = downloadableAppData.value?.entityState
        // Cancels any earlier start or dismiss request so only the newest one runs.
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            if (entityState?.isUpToDate() == true) {
                dismissView()
            } else {
                updateRepository.startUpdate(downloadInfo)
            }
        }
    }

    fun onDownloadActionButtonClicked() {
        val entityState = downloadableAppData.value?.entityState
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            // A failed state restarts the download, an up-to-date state dismisses, and any other
            // state, null included, stops the update.
            when {
                entityState?.isFailed() == true -> {
                    updateRepository.startUpdate(downloadInfo)
                }
                entityState?.isUpToDate() == true -> {
                    dismissView()
                }
                else -> {
                    updateRepository.stopUpdate()
                    updateJob?.cancel()
                }
            }
        }
    }

    private fun onEmptyItemClicked() {
        dismissRequested = true
        dismissView()
    }

    private fun listenOnEntityStatusChanged() {
        viewModelScope.launch {
            updateStateUseCase.entityState.collect { entityState: EntityState ->
                updateDownloadState(entityState = entityState, downloadProgressInfo = null)
            }
        }
    }

    private fun listenOnDownloadProgressChanged() {
        viewModelScope.launch {
            updateRepository.progressFlow.collect { progressInfo: DownloadProgressInfo? ->
                updateDownloadState(
                    entityState = null,
                    downloadProgressInfo = progressInfo)
            }
        }
    }

    /**
     * A null argument keeps the previous value, so state events keep the last progress and
     * progress events keep the last state. The previous value is the last one posted, which the
     * LiveData may not hold yet.
     */
    private fun updateDownloadState(entityState: EntityState?, downloadProgressInfo: DownloadProgressInfo?) {
        // Worked case: a state event with a null progress keeps the last posted progress, so a
        // progress of 40 stays while the state changes.
        val state = entityState ?: postedDownloadableApp?.entityState
        val progressInfo = downloadProgressInfo ?: postedDownloadableApp?.progressInfo
        val downloadableApp = DownloadableApp().also {
            it.entityState = state
            it.progressInfo = progressInfo
        }
        postedDownloadableApp = downloadableApp
        downloadableAppData.postValue(downloadableApp)
    }

    fun onScrollStateChanged(newState: Int) {
        scrollState = newState
        // On idle after a scroll the user made, check whether to dismiss; after a snap or
        // dismissal, only the flag is cleared.
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            if (!scrollManually) {
                maybeDismissOnScrollIdle()
            }
            scrollManually = false
        }
    }

    fun onRecyclerViewScrolled(dy: Int) {
        if (scrollManually) {
            return
        }
        scrollOffset += dy
        // While the loading or error row is last, the offset still accumulates but no snap or
        // dismiss happens.
        if (itemList.last() is Item.ErrorItem || itemList.last() is Item.LoadingItem) {
            return
        }

        // A fling that settles below the threshold is stopped and decided at once instead of
        // waiting for idle.
        if (scrollState == RecyclerView.SCROLL_STATE_SETTLING && scrollOffset < scrollMinThreshold) {
            scrollManually = true
            freezeScroll()
            showOrDismiss()
        }
    }

    private fun freezeScroll() {
        freezeScrollData.value = Unit
    }

    private fun maybeDismissOnScrollIdle() {
        // An offset above the threshold leaves the view where it is.
        if (scrollOffset > scrollMinThreshold) {
            return
        }
        showOrDismiss()
    }

    // Beyond the given fraction of the threshold the view snaps back to it; below it the view is dismissed.
    private fun showOrDismiss() {
        // With a threshold of 200, an offset of 150 (over 140) snaps back and an offset of 100
        // dismisses.
        if (scrollOffset > scrollMinThreshold * MIN_THRESHOLD_MULTIPLIER) {
            scrollToMinThreshold()
        } else {
            dismissView()
        }
    }

    private fun dismissView() {
        viewModelScope.launch {
            // Set first so scroll deltas from the closing view are ignored.
            scrollManually = true
            // The use case is told of the dismissal before the view is asked to close.
            updateStateUseCase.onDismissImmediateUpdate()
            dismissViewData.value = Unit
        }
    }

    private fun scrollToMinThreshold() {
        scrollOffset = scrollMinThreshold
        // Posts displayHeight minus the threshold; a 2000 px display and a 200 px threshold post
        // 1800.
        scrollToMinThresholdData.value = displayHeight() - scrollMinThreshold
    }
}
