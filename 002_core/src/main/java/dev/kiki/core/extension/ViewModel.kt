/*
 * Obtains a ViewModel of type T from the owner's store via the factory, then runs an optional
 * configuration block on it.
 */
package dev.kiki.core.extension

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

inline fun <reified T : ViewModel> createViewModelWithOwner(
    factory: ViewModelProvider.Factory,
    owner: ViewModelStoreOwner,
    body: T.() -> Unit = {}
): T {
    val vm = ViewModelProvider(owner, factory)[T::class.java]
    // The block runs on every call, including when the provider returns an instance already held
    // by the owner's store.
    vm.body()
    return vm
}
