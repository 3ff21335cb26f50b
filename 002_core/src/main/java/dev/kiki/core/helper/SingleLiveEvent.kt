/*
 * Wraps MutableLiveData with a pending flag so a value reaches an observer once instead of being
 * replayed on resubscribe or configuration change. setValue raises the flag, and the observer
 * wrapper delivers only if it can atomically clear it. clear and initializeWithDefaultValue change
 * the stored value with the flag lowered, so current observers are not notified.
 */
package dev.kiki.core.helper

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LiveData that delivers each value set through [setValue] to its observer only once.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Only a warning, not an error: with several observers, the first wrapper to clear the
        // flag consumes the event and the rest see nothing.
        if (hasActiveObservers()) {
            Log.w(
                TAG,
                Throwable("Multiple observers registered but only one will be notified of changes.")
            )
        }
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Emits the current value again.
     */
    @MainThread
    fun call() {
        // The assignment goes through the overridden setValue, so the flag is raised again and the
        // same value is delivered once more.
        value = value
    }

    fun clear() {
        pending.set(false)
        // The flag is lowered before the super call, so the null is stored without reaching
        // observers.
        super.setValue(null)
    }

    fun initializeWithDefaultValue(t: T?) {
        pending.set(false)
        super.setValue(t)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }

}
