/*
 * Supplies a standalone ViewModelStore not tied to any activity or fragment, so ViewModels kept in
 * it follow this object's lifetime.
 */
package dev.kiki.core.helper

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class AppViewModelStoreOwner : ViewModelStoreOwner {
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
