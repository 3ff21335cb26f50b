/*
 * Shows one action for an app, either a primary button or a progress row with a state text and a
 * small action button, chosen by the app's EntityState. Updates arrive through appInfoLiveData,
 * whose observer stores the app and its state; setViewState then hands off to one show method.
 * Each show method first calls setButtonVisibility and then sets the text, progress and icon.
 * Clicks go to onActionButtonCommunicator, and the primary button's callback depends on the last
 * stored state. The observer is added with observeForever, so it is removed on detach and added
 * again on attach.
 */
package dev.kiki.core.ui.widget.action

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import dev.kiki.core.R
import dev.kiki.core.databinding.KikiAppActionViewBinding
import dev.kiki.core.download.progress.model.DownloadProgressInfo
import dev.kiki.core.extension.gone
import dev.kiki.core.extension.humanizeSize
import dev.kiki.core.extension.indeterminateDrawable
import dev.kiki.core.extension.visible
import dev.kiki.core.helper.BuildInfo
import dev.kiki.core.servicelocator.ServiceLocator
import dev.kiki.core.util.getColorAttribute
import kotlin.math.max

class AppActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Receiver for both buttons' clicks; while it is null, clicks do nothing.
     */
    internal var onActionButtonCommunicator: OnActionButtonCommunicator? = null

    /**
     * The setter drops the observer from the previous LiveData before observing the new one, so
     * the view follows one source at a time. The new value is observed at once, even before the
     * view is attached, and setting null only stops observing.
     */
    internal var appInfoLiveData: LiveData<DownloadableApp>? = null
        set(value) {
            field?.removeObserver(appInfoObserver)
            field = value
            value?.observeForever(appInfoObserver)
        }

    /**
     * Looked up by class name on first use; the cast throws if nothing is registered under that
     * key.
     */
    private val buildInfo: BuildInfo
            by lazy { ServiceLocator.servicesMap[BuildInfo::class.java.name] as BuildInfo }
    /**
     * Resolved from the theme attribute on first use. showPreparing also uses it to undo the red
     * tint from a failed download.
     */
    private val progressBarColor: Int
            by lazy { view.root.context.getColorAttribute(R.attr.updateLoadingColor) }

    /**
     * Inflated without attaching to this view; init adds the root itself.
     */
    private val view: KikiAppActionViewBinding by lazy {
        KikiAppActionViewBinding.inflate(layoutInflater, this, false)
    }

    private val appInfoObserver: Observer<DownloadableApp> = Observer { appInfo ->
        setState(appInfo)
    }

    /**
     * Last app received; the DOWNLOADING and DOWNLOAD_FAILED branches read its progressInfo.
     */
    private var currentApp: DownloadableApp? = null

    /**
     * Read by the primary button's click listener, so the callback follows the state shown at
     * click time.
     */
    private var state = EntityState.NONE
    /**
     * Set only on the path below API N in updateProgress; it is cancelled before a new one starts
     * and on detach.
     */
    private var animator: ValueAnimator? = null

    init {
        // Clears any existing children so the binding root is the only child; this is also the
        // first use of view, which inflates it.
        removeAllViews()
        addView(view.root)
        setupProgressBar()
        bindClickListeners()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Observes again after a detach removed the observer.
        appInfoLiveData?.observeForever(appInfoObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops updates while detached and ends any running progress animation.
        appInfoLiveData?.removeObserver(appInfoObserver)
        animator?.cancel()
        animator = null
    }

    private val layoutInflater: LayoutInflater
        get() = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private fun setupProgressBar() {
        view.progressbar.indeterminateDrawable(color = progressBarColor)
    }

    private fun setState(app: DownloadableApp) {
        currentApp = app
        // requireNotNull throws IllegalArgumentException for an app without an entityState, so
        // such an app fails before any view changes, though currentApp has already been replaced.
        state = requireNotNull(app.entityState)
        setViewState(state)
    }

    private fun bindClickListeners() {
        view.primaryButton.setOnClickListener {
            if (state == EntityState.FAILED_STORAGE) {
                onActionButtonCommunicator?.onFreeUpStorageButtonClicked()
            } else {
                onActionButtonCommunicator?.onPrimaryActionButtonClicked()
            }
        }
        view.downloadActionButton.setOnClickListener {
            onActionButtonCommunicator?.onDownloadActionButtonClicked()
        }
    }

    /**
     * States not listed fall to else and leave the views as they are. CANCELED shows the primary
     * button with whatever text it last had, and INSTALLED hides both parts.
     */
    private fun setViewState(value: EntityState) {
        when (value) {
            EntityState.NONE -> showUpdateAction()
            EntityState.PREPARING -> showPreparing()
            EntityState.DOWNLOADING -> {
                val progressInfo = currentApp?.progressInfo
                setDownloadingAppState(progressInfo)
            }
            EntityState.DOWNLOAD_FAILED -> showDownloadFailed()
            EntityState.DOWNLOAD_COMPLETED, EntityState.CHECKING -> showChecking()
            EntityState.FAILED_STORAGE -> showFreeUpStorage()
            EntityState.INSTALLING -> showInstalling()
            EntityState.INSTALL_FAILED -> showTryAgain()
            EntityState.CANCELED -> setButtonVisibility(true, false)
            EntityState.INSTALLED -> setButtonVisibility(false, false)
            EntityState.UP_TO_DATE -> showUpToDate()
            else -> {}
        }
    }

    private fun showUpToDate() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_no_update_available_action)
    }

    private fun showUpdateAction() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_update_action)
    }

    private fun showTryAgain() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text = context.getString(R.string.kiki_try_again)
    }

    private fun showInstalling() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        with(view) {
            val text = context.getString(R.string.kiki_installing)
            setDownloadStateText(text)
            progressbar.isIndeterminate = true
            downloadActionButton.gone()
        }
    }

    private fun showFreeUpStorage() {
        setButtonVisibility(primaryButtonVisibility = true, downloadViewVisibility = false)
        view.primaryButton.text =
            context.resources.getString(R.string.kiki_freeup_storage_space)
    }

    private fun showChecking() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)

        with(view) {
            // Hiding the button and setting the text are queued to run after this method returns,
            // while the row's visibility and the indeterminate flag change at once.
            post {
                downloadActionButton.gone()
                val text = context.resources.getString(R.string.kiki_download_checking)
                setDownloadStateText(text)
            }
            progressbar.isIndeterminate = true
        }
    }

    private fun showPreparing() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        // Resets the tint to the theme colour, undoing the red that showDownloadFailed sets.
        setProgressBarColorTint(color = progressBarColor)
        with(view) {
            downloadActionButton.setImageResource(R.drawable.kiki_ic_round_close_24)
            downloadActionButton.visible()
            progressbar.isIndeterminate = true
            val text = context.resources.getString(R.string.kiki_download_preparing)
            setDownloadStateText(text)
        }
    }

    private fun setDownloadingAppState(progressInfo: DownloadProgressInfo?) {
        // With no progress info, nothing changes, so the previous state's views stay on screen.
        if (progressInfo == null) {
            return
        }

        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        with(view) {
            downloadActionButton.visible()
            updateProgress(progressInfo)
            // toBoldSpannable bolds the part of this text before its first "/", if there is one.
            val text: String = context.resources
                .getString(
                    R.string.kiki_downloading_percentage,
                    progressInfo.downloadedSize.humanizeSize(context),
                    progressInfo.totalSize.humanizeSize(context)
                )
            setDownloadStateText(text)
        }
    }

    private fun showDownloadFailed() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        with(view) {
            progressbar.isIndeterminate = false

            setProgressBarColorTint(color = Color.RED)

            // A text containing "/" is the "downloaded / total" line from the downloading state.
            // It is kept so the failure still shows how far the download got, brought up to the
            // state's last progress (the last downloading state may not have been shown), and it
            // is only turned red.
            if (!downloadStateTextView.text.contains("/")) {
                val text: String = context.getString(R.string.kiki_failed_download)
                setDownloadStateText(text)
            } else {
                // This call makes the bar determinate and rewrites the text in the theme colour
                // without touching the tint. The bar therefore stays red, and the next line turns
                // the text red again. If progressInfo is null, the old text is left as it was.
                setDownloadingAppState(currentApp?.progressInfo)
            }
            downloadStateTextView.setTextColor(Color.RED)
            downloadActionButton.setImageResource(R.drawable.kiki_ic_round_refresh_24)
            downloadActionButton.visible()
        }
    }

    private fun setProgressBarColorTint(color: Int) {
        with(view) {
            // On Lollipop and up, tint lists are set. Below that, a colour filter is applied to
            // the drawables.
            if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
                progressbar.indeterminateTintList = ColorStateList.valueOf(/* color= */ color)
                progressbar.progressTintList = ColorStateList.valueOf(color)
            } else {
                progressbar.progressDrawable
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN)
                progressbar.indeterminateDrawable
                    .setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    private fun KikiAppActionViewBinding.updateProgress(progressInfo: DownloadProgressInfo?) {
        progressbar.isIndeterminate = false
        // A null info or zero progress becomes 4, so a download that has just started still shows
        // a sliver. For example, 0 becomes 4, while 1 stays 1.
        var progress = progressInfo?.progress ?: 0
        if (progress == 0) {
            progress = max(progress, 4)
        }

        // From API N the bar animates itself. Below that, a ValueAnimator runs from the current
        // value to the target over 80 ms. The previous animator is cancelled first so that two
        // animators never write to the bar at once. The max of 100 is set only on this path.
        if (buildInfo.isApiLevelAndUp(Build.VERSION_CODES.N)) {
            progressbar.setProgress(progress, /* animated= */ true)
        } else {
            animator?.cancel()
            progressbar.max = 100
            animator = ValueAnimator.ofInt(
                progressbar.progress, progress
            )
                .apply {
                    addUpdateListener { progressbar.progress = it.animatedValue as Int }
                    duration = 80
                    interpolator = DecelerateInterpolator()
                    start()
                }
        }
    }

    private fun KikiAppActionViewBinding.setDownloadStateText(stateText: String) {
        // The text colour is reset to the theme attribute on every call, which is why
        // showDownloadFailed colours it red only after calling this.
        val colorAttribute = view.root.context.getColorAttribute(R.attr.updateTextColor)
        with(downloadStateTextView) {
            text = stateText.toBoldSpannable()
            setTextColor(/* color= */ colorAttribute)
            visible()
        }
    }

    private fun String.toBoldSpannable(): Spannable {
        // The bold span runs from the start to the first "/". For "3 MB / 10 MB", "3 MB " is bold.
        // With no "/", end is 0 and the span is empty, so nothing is bold.
        var end = indexOf("/")
        if (end < 0) {
            end = 0
        }

        return SpannableString.valueOf(this).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Both flags default to false. A hidden part is GONE, so it takes no layout space.
     */
    private fun setButtonVisibility(
        primaryButtonVisibility: Boolean = false,
        downloadViewVisibility: Boolean = false
    ) {
        with(view) {
            primaryButton.visibility = if (primaryButtonVisibility) View.VISIBLE else View.GONE
            progressParent.visibility = if (downloadViewVisibility) View.VISIBLE else View.GONE
        }
    }
}
