/*
 * Registers a lifecycle-bound observer that drops null values, so the callback only ever receives
 * non-null data.
 */
package dev.kiki.core.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

inline fun <T> LiveData<T>.observeNullSafe(owner: LifecycleOwner, crossinline observer: (T) -> Unit) {
    this.observe(owner, Observer<T> { if (it != null) observer(it) })
}
