/*
 * Shows one URL from the fragment arguments in an FLWebView, with a progress bar that animates as
 * the page loads, and sends store and mailto links out of the web view. onAttach sorts the URL
 * against the app-config terms, privacy and account-help addresses. onDetach reuses that result so
 * exit usage events match the enter events. For account help, onAttach also adds a help button to
 * the host toolbar. newInstance fills the arguments that both onAttach and onCreateView read, so
 * "extra_url" must be set before the fragment attaches.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.gui.FLWebView
import flipboard.gui.ReaderChromeClient
import flipboard.service.AppConfig
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import res.R
import util.DisplayUtils

class FLWebViewFragment : BaseFragment() {
    /**
     * Null when the URL matches none of the configured pages; set in onAttach and read again in
     * onDetach.
     */
    private var urlType: String? = null

    // Market links and mailto links are handed off outside the web view.
    private fun handleUri(context: Context, uri: Uri): Boolean {
        if (FLWebView.marketSchemes.contains(uri.scheme)) {
            DisplayUtils.openExternalUri(context, uri)
            return true
        }

        if (uri.scheme == "mailto") {
            Intent(Intent.ACTION_SENDTO).apply {
                type = "text/html"
                data = uri
            }.also { intent ->
                context.startActivity(intent)
            }
            return true
        }

        // False lets the web view load the URL itself; true means it was already handled here.
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A missing URL does not fail here; onCreateView's requireNotNull is where it throws.
        val deepUrl = requireArguments().getString("extra_url") ?: ""
        urlType =
            when {
                deepUrl == AppConfig.settings().termsOfUseURLString -> "tos"
                deepUrl == AppConfig.settings().privacyPolicyURLString -> "privacy_policy"
                deepUrl.startsWith(AppConfig.settings().accountHelpURLString) -> "forget_username_pwd"
                else -> null
            }
        val safeUrlType =
            urlType
        if (safeUrlType != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, urlType)
                .submit()
        }
        if (safeUrlType == "forget_username_pwd") {
            // Adds a help button to the host activity's header once, then stops observing.
            activity?.lifecycle?.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onCreate(owner: LifecycleOwner) {
                        // If the host has no toolbar view, no button is added, but the observer is
                        // still removed.
                        getHostActivity()?.findViewById<ViewGroup>(R.id.toolbar)?.let { container ->
                            (LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, container, false) as TextView).apply {
                                setText(R.string.need_help_removing_bubble)
                                setOnClickListener {
                                    // Activity is checked at click time because the fragment may
                                    // have detached since the button was added.
                                    activity?.let { IntentFactory.openHelp(it, "detail") }
                                }
                            }.also {
                                container.addView(it)
                            }
                        }
                        owner.lifecycle.removeObserver(this)
                    }
                },
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.web_view_fragment, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.web_view_progress)
        view.findViewById<FLWebView>(R.id.web_view).apply {
            // The fragment is passed in so that a page closing its window can finish the host
            // activity.
            webChromeClient = ProgressWebChromeClient(progressBar, this@FLWebViewFragment)
            webViewClient =
                object : WebViewClient() {
                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        super.onReceivedError(view, request, error)
                        // This callback also runs for failed subresources, not just the main page,
                        // so any failed load clears the bar.
                        progressBar.setProgress(0)
                    }

                    // On newer platforms the web view calls this request overload, and on older
                    // ones the String overload below; both send the URI through handleUri first.
                    @TargetApi(Build.VERSION_CODES.N)
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val requestUri = request.url
                        if (handleUri(view.context, requestUri)) {
                            return true
                        }

                        return super.shouldOverrideUrlLoading(view, request)
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String,
                    ): Boolean {
                        val uri = Uri.parse(url)
                        if (handleUri(view.context, uri)) {
                            return true
                        }

                        return super.shouldOverrideUrlLoading(view, url)
                    }
                }
            // Throws IllegalArgumentException if the arguments lack "extra_url".
            loadUrl(requireNotNull(arguments?.getString("extra_url")))
        }
        return view
    }

    override fun onDetach() {
        // The same classification as in onAttach is used, so an exit event is only logged for
        // pages that logged an enter event.
        if (urlType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, urlType)
                .submit()
        }
        super.onDetach()
    }

    class ProgressAnimatorListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Only an animation that ends at 100 resets the bar, so a finished page leaves it
            // empty while a partial load keeps showing its progress.
            if (progressBar.progress == 100) {
                progressBar.progress = 0
            }
        }
    }

    class ProgressWebChromeClient(
        private val progressBar: ProgressBar,
        private val fragment: FLWebViewFragment,
    ) : ReaderChromeClient() {
        /**
         * One listener is shared by every progress animator started below.
         */
        private val animatorListener = ProgressAnimatorListener(progressBar)

        override fun onProgressChanged(
            view: WebView,
            newProgress: Int,
        ) {
            super.onProgressChanged(view, newProgress)

            // Each update animates from the bar's current value over 100 ms; for example, going
            // from 60 to 100 ends at 100, so the listener resets the bar to 0.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(animatorListener)
            }.start()
        }

        /**
         * A page calling window.close() finishes the whole host activity.
         */
        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }
    }

    companion object {
        /**
         * Both values go into the arguments bundle; "extra_url" is the key that onAttach and
         * onCreateView read.
         */
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            return FLWebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                }
            }
        }
    }
}
