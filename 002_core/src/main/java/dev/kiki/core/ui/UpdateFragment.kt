/*
 * Hosts the update list and the action button. Three view models drive it: UpdateViewModel for
 * rows and scrolling, StorageViewModel for the free-up-space intent, and the app-wide
 * InstallViewModel for install steps. Scroll events go into UpdateViewModel, which answers through
 * the LiveData observed here. The fragment's create, resume, pause and destroy are passed to
 * InstallViewModel as root activity events.
 */
package dev.kiki.core.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import dev.kiki.core.R
import dev.kiki.core.databinding.KikiFragmentUpdateBinding
import dev.kiki.core.extension.createViewModelWithOwner
import dev.kiki.core.extension.observeNullSafe
import dev.kiki.core.extension.visible
import dev.kiki.core.helper.AppViewModelStoreOwner
import dev.kiki.core.installer.createLegacyInstallIntent
import dev.kiki.core.installer.viewmodel.InstallViewModel
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.storage.StorageViewModel
import dev.kiki.core.ui.scroller.LinearLayoutManagerWithSmoothScroller
import dev.kiki.core.ui.widget.action.OnActionButtonCommunicator

/**
 * The update screen: the rows of [UpdateViewModel] slide up over the app, above the action button.
 * The first row is the dimmed space above them, as tall as the list, so the rows start out of
 * sight and are scrolled into view.
 */
internal class UpdateFragment : Fragment() {

    /**
     * Told when the screen is to close.
     */
    interface BottomSheetCommunicator {
        fun onBottomSheetDismissed()
    }

    /**
     * Set by the host; while it is null, a dismissal from the view model is ignored.
     */
    private var bottomSheetCommunicator: BottomSheetCommunicator? = null

    /**
     * Held only between onCreateView and onDestroyView, and cleared there so the fragment keeps no
     * reference to a destroyed view.
     */
    private var binding: KikiFragmentUpdateBinding? = null

    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * Owned by this fragment, unlike installViewModel, so its rows outlive a recreated view.
     */
    private val updateViewModel: UpdateViewModel by lazy {
        createViewModelWithOwner(viewModelFactory, this)
    }

    private val storageViewModel: StorageViewModel by lazy {
        createViewModelWithOwner(viewModelFactory, this)
    }

    /**
     * The app-wide instance, the one InstallService reports to.
     */
    private val installViewModel: InstallViewModel by lazy {
        createViewModelWithOwner(
            viewModelFactory,
            ServiceLocator.servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner
        )
    }

    private val updateAdapter = UpdateAdapter()

    fun setBottomSheetCommunicator(communicator: BottomSheetCommunicator) {
        bottomSheetCommunicator = communicator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports creation to the app-wide install model; the paired destroy report is sent from
        // onDestroy.
        installViewModel.onRootActivityCreate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        KikiFragmentUpdateBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Non-null here because onCreateView has just set it.
        val binding = requireNotNull(binding)
        setupList(binding)
        setupActionButton(binding)
        observeUpdateViewModel(binding)
        observeInstallViewModel()
        storageViewModel.intentLiveData.observeNullSafe(viewLifecycleOwner) { startActivity(it) }
        // A recreated screen shows the rows its view model already holds.
        if (updateViewModel.itemLiveData.value == null) {
            updateViewModel.onViewCreated(requireContext())
        }
    }

    private fun setupList(binding: KikiFragmentUpdateBinding) {
        binding.recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(requireContext())
        binding.recyclerView.adapter = updateAdapter
        // The scroll state and every vertical delta dy are fed to the view model; its replies come
        // back as scroll targets, freezes and dismissal.
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                updateViewModel.onScrollStateChanged(newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateViewModel.onRecyclerViewScrolled(dy)
            }
        })
    }

    private fun setupActionButton(binding: KikiFragmentUpdateBinding) {
        binding.updateButton.appInfoLiveData = updateViewModel.downloadableData
        binding.updateButton.onActionButtonCommunicator = object : OnActionButtonCommunicator {
            override fun onFreeUpStorageButtonClicked() = storageViewModel.onFreeUpSpaceClicked()

            override fun onPrimaryActionButtonClicked() = updateViewModel.onUpdateButtonClicked()

            override fun onDownloadActionButtonClicked() = updateViewModel.onDownloadActionButtonClicked()
        }
    }

    private fun observeUpdateViewModel(binding: KikiFragmentUpdateBinding) {
        // Every observer uses the view's lifecycle, so it stops with the view and is registered
        // again after recreation.
        val owner = viewLifecycleOwner
        // The rows come into view at once: a settling scroll this short would read as a dismissal.
        updateViewModel.itemLiveData.observeNullSafe(owner) { items ->
            updateAdapter.items = items
            // Posted so the scroll runs after layout, when height is measured; scrollBy moves by
            // exactly that height, e.g. 1800 px for an 1800 px list.
            binding.recyclerView.post { binding.recyclerView.scrollBy(0, binding.recyclerView.height) }
        }
        // The changed row is the last one; it is scrolled fully into view.
        updateViewModel.notifyLiveData.observeNullSafe(owner) { index ->
            updateAdapter.notifyItemChanged(index)
            binding.recyclerView.smoothScrollToPosition(index)
        }
        // The button is only ever made visible here; no observer hides it.
        updateViewModel.showUpdateButtonLiveData.observeNullSafe(owner) { binding.updateButton.visible() }
        updateViewModel.onReleaseButtonLiveData.observeNullSafe(owner) {
            // The note view is looked up among the bound rows, so nothing happens if that row is
            // not on screen.
            binding.recyclerView.findViewById<View>(R.id.releaseNoteTextView)?.visible()
        }
        updateViewModel.freezeScrollLiveData.observeNullSafe(owner) { binding.recyclerView.stopScroll() }
        // The target is where the top of the rows below the dimmed space is to stand.
        updateViewModel.scrollToMinThresholdLiveData.observeNullSafe(owner) { target ->
            val rows = binding.recyclerView.findViewHolderForAdapterPosition(1)?.itemView
            // Scrolls by the gap between the rows' top and the target: a top at 900 px with a
            // target of 300 px scrolls 600 px. Nothing happens if row 1 is not laid out.
            if (rows != null) binding.recyclerView.smoothScrollBy(0, rows.top - target)
        }
        updateViewModel.dismissViewLiveData.observeNullSafe(owner) {
            bottomSheetCommunicator?.onBottomSheetDismissed()
        }
    }

    @Suppress("DEPRECATION")
    private fun observeInstallViewModel() {
        installViewModel.installPackageObservable.observeNullSafe(viewLifecycleOwner) {
            // The legacy install path; if no downloaded APK is found, the event is dropped.
            createLegacyInstallIntent(requireContext())?.let(::startActivity)
        }
        installViewModel.openConfirmInstallIntentForResult.observeNullSafe(viewLifecycleOwner) {
            // Started for a result so that onActivityResult can report when the confirmation
            // screen returns.
            startActivityForResult(it.confirmIntent, it.requestCode)
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request is forwarded, and without resultCode or data, so the view model learns
        // only that the screen returned.
        if (requestCode == InstallViewModel.INSTALL_CONFIRM_INTENT_REQUEST_CODE) {
            installViewModel.onInstallationUserConfirmationResult()
        }
    }

    override fun onResume() {
        super.onResume()
        installViewModel.onRootActivityResume()
    }

    override fun onPause() {
        installViewModel.onRootActivityPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Observers stop with viewLifecycleOwner; this drops the last reference to the destroyed
        // view.
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Tied to the fragment's own destruction, not to its view's, matching the onCreate report.
        installViewModel.onRootActivityDestroy()
        super.onDestroy()
    }
}
