/*
 * Models screen state as loading, data or error. The extensions take a nullable receiver and
 * return false for null, so callers can test a state that has not been set yet.
 */
package dev.kiki.core.ui.model

import dev.kiki.core.data.entity.ErrorModel

internal sealed class ViewState {
    class HasData<T>(val data: T) : ViewState()
    object Loading : ViewState()
    /**
     * When built with no argument, the error defaults to ErrorModel.UnExpected.
     */
    data class Error(
        val error: ErrorModel = ErrorModel.UnExpected
    ) : ViewState()
}

internal val ViewState?.isError: Boolean
    get() = this is ViewState.Error

internal val ViewState?.hasData: Boolean
    get() = this is ViewState.HasData<*>

internal val ViewState?.isLoading: Boolean
    get() = this is ViewState.Loading
