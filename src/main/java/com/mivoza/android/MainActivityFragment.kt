/*
 * Hosts the app's main web view and wires it to the native screen around it: the two title bars,
 * the horizontally scrolling submenu strip, the tab bar, the loading and error overlays, the
 * splash, the image chooser, push token upload and purchases. onViewCreated binds the views,
 * configures the web view and its two clients, then calls loadInitialUrl, which either reopens a
 * recently saved page or waits for AppConfig through UpdateCheckCallback to set currentUrl.
 * Native-to-page calls go through evaluateJavascript on optional window.mivozaWeb functions. Calls
 * made while pageLoading is true, or before setJsReady(true), are parked in pendingAction or
 * pendingPageAction and replayed from onPageFinished. Page state arrives through the public
 * setters and applyNavigation, and every view lookup goes through viewCache, which onDestroyView
 * must clear.
 */
package com.mivoza.android

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.webbridge.WebBridge
import app.webbridge.DebugFlags
import submenu.SubmenuAdapter
import util.DisplayUtil
import com.mivoza.android.common.api.AppConfig
import com.mivoza.android.global.R
import com.mivoza.android.manager.BillingManager
import com.mivoza.android.model.Navigation
import com.mivoza.android.model.SubmenuInfo
import com.mivoza.android.model.TabMenuInfo
import com.mivoza.android.push.MyFirebaseMessagingService
import com.mivoza.android.view.ObservableWebView
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.util.Date
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class MainActivityFragment : Fragment(), View.OnClickListener {
    /**
     * Base for root-relative links in loadPageUrl and the target of the logo tap. It is set by
     * setCurrentUrl from the config entry point or by the debug server dialog.
     */
    private var currentUrl: String = ""
    /**
     * Starts true so that any page call made before the first onPageFinished is deferred instead
     * of run against an empty document.
     */
    private var pageLoading = true
    /**
     * Read by the loading-strip timer: when true at the end of the strip, the overlay is removed,
     * and when false the strip restarts.
     */
    private var loadingHidden = true
    /**
     * Single slot used only by sendPushToken; a newer call replaces an older one. It is posted to
     * the UI thread after each onPageFinished and cleared when sendPushToken finally reaches the
     * page.
     */
    private var pendingPageAction: Runnable? = null
    /**
     * Single slot shared by openUrlOrIntent, openIntentPayload and completeThirdPartyLogIn, so
     * only the latest deferred call survives. Each of them sets it back to null once it has
     * actually run.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Callback of the web view's current file chooser; it stays set until onFileChooserResult
     * answers it or a new chooser replaces it.
     */
    private var fileCallbackArray: ValueCallback<Array<Uri>>? = null
    private var fileCallback: ValueCallback<Uri>? = null
    private var errorLayout: View? = null
    private var loadingLayout: RelativeLayout? = null
    private var mainLayout: ConstraintLayout? = null
    private var splashView: View? = null
    private var splashProgressBar: ProgressBar? = null
    /**
     * Time in ms of the back press that last showed the exit toast, used for the 3-second
     * double-tap check.
     */
    private var lastBackPressTime: Long = 0
    private var titleBar: View? = null
    private var titleBar2: View? = null
    private var titleView: TextView? = null
    private var titleView2: TextView? = null
    private var subTitleView: View? = null
    private var subTitleRecycler: RecyclerView? = null
    private var arrowBack: View? = null
    private var arrowForward: View? = null
    private var submenuItems: Array<SubmenuInfo>? = null
    private var tabMenuItems: Array<TabMenuInfo>? = null
    private var tabBarLayout: LinearLayout? = null
    private var paymentManager: BillingManager? = null
    /**
     * Set in startPurchase and cleared in completePurchase, so it is non-null only while a
     * purchase is in flight.
     */
    private var paymentCallback: ((BillingManager, String, String, String?, String?, String?) -> Unit)? = null
    /**
     * Drives the loading-strip animation. A new timer replaces the old one in showLoadingState,
     * and onDestroyView cancels it.
     */
    private var scrollTimer: Timer? = null
    /**
     * Set from outside through setJsReady. openUrlOrIntent and openIntentPayload wait for both
     * this and a finished page load.
     */
    private var jsReady = false
    /**
     * Ids of the tab buttons, one per TabMenuInfo, in menu order. A position in this list is also
     * the position in tabMenuItems.
     */
    private var tabIds: List<Int> = listOf(R.id.btn_base_index)
    /**
     * Hosts matching this pattern stay inside the web view, and every other http(s) host is handed
     * to another app by handleUrl. fetchDomainRegex can replace it with a pattern supplied by the
     * page.
     */
    private var domainRegex: Regex = "(\\.dillyhub\\.[^.]+$)|(^appleid\\.apple\\.com$)".toRegex()
    /**
     * Maps a view id to the view found under this fragment's root. Entries are only added, so they
     * point at old views after a view recreation unless clearViewCache runs.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()
    private val menuClickListener = View.OnClickListener {
        showMobileMenu()
    }
    /**
     * Used as the alpha curve in hideSplash. With factor 1 it maps v to v², so the value 0.5 gives
     * alpha 0.25.
     */
    private val fadeInInterpolator = AccelerateInterpolator(1f)
    /**
     * Time curve of the splash fade animator; the value it produces is then passed through
     * fadeInInterpolator.
     */
    private val fadeOutInterpolator = DecelerateInterpolator(0.8f)

    /**
     * Keeps the submenu arrows in step with the strip. The arrows are refreshed whenever a user
     * scroll changes state, and scheduleScrollCheck refreshes them after programmatic scrolls.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            updateScrollArrows(recyclerView)
        }

        // canScrollHorizontally(-1) is true while items are hidden on the left, and (1) while
        // items are hidden on the right. Each arrow is enabled only when there is something to
        // reveal in its direction. A null view does nothing.
        fun updateScrollArrows(view: RecyclerView?) = view?.let {
            subTitleView?.findViewById<View>(R.id.arrow_back)?.isEnabled = view.canScrollHorizontally(-1)
            subTitleView?.findViewById<View>(R.id.arrow_forward)?.isEnabled = view.canScrollHorizontally(1)
        }
    }

    /**
     * The arrow buttons move the strip 200 pixels per tap. The arrow state is then re-checked with
     * a delay, so it reflects the new offset.
     */
    private val scrollLeftListener = View.OnClickListener {
        subTitleRecycler?.let {
            it.scrollBy(-200, 0)
            scheduleScrollCheck()
        }
    }

    private val scrollRightListener = View.OnClickListener {
        subTitleRecycler?.let {
            it.scrollBy(200, 0)
            scheduleScrollCheck()
        }
    }

    /**
     * Handler() binds to the calling thread's looper, which is the main thread for the click and
     * setup callers. The 50 ms delay lets the strip apply the scroll or new adapter before
     * canScrollHorizontally is asked.
     */
    private fun scheduleScrollCheck() {
        Handler().postDelayed({ scrollListener.updateScrollArrows(subTitleRecycler) }, 50)
    }

    /**
     * Returns the cached view when present. Otherwise it searches the current root and caches a
     * hit. It returns null without caching when the fragment has no view or the id is absent.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = this.view?.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    /**
     * Must run when the view hierarchy goes away; otherwise later lookups would return views from
     * the destroyed layout.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_main, container, false)

    /**
     * Cancels the loading timer so it stops posting work against views that are gone, and drops
     * cached views before the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        scrollTimer?.cancel()
        clearViewCache()
    }

    /**
     * Stores the page URL and the save time; onViewCreated reopens that page only if it is
     * restored within 10 minutes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("saveInstance.link", (findViewCached(R.id.webview) as ObservableWebView).url)
        outState.putLong("saveInstance.time", Date().time)
    }

    /**
     * 1001 is the request code used by onShowFileChooser, so only that result is routed to the
     * chooser callback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1001) {
            onFileChooserResult(resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Binds all views, configures the web view and its clients, then starts the first page load;
     * the splash state and the saved instance decide how it starts.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        mainLayout = view.findViewById(R.id.main)
        splashView = view.findViewById(R.id.splash)
        splashProgressBar = splashView!!.findViewById(R.id.progressBar)
        titleBar = view.findViewById(R.id.main_titlebar)
        titleBar2 = view.findViewById(R.id.main_titlebar2)
        subTitleView = view.findViewById(R.id.sub_title)
        // Both title bars get the same menu and logo handlers, so it does not matter which one
        // setSubmenu is showing.
        titleBar?.findViewById<ImageButton>(R.id.menu_button)?.setOnClickListener(menuClickListener)
        titleBar2?.findViewById<ImageButton>(R.id.menu_button)?.setOnClickListener(menuClickListener)
        titleView = titleBar?.findViewById(R.id.main_title_textview)
        titleView2 = titleBar2?.findViewById(R.id.main_title_textview)
        // The logo reopens currentUrl through openUrlOrIntent, which defers the call if the page
        // is still loading or not ready.
        titleBar?.findViewById<View>(R.id.ivLogo)?.setOnClickListener {
            openUrlOrIntent(currentUrl)
        }
        titleBar2?.findViewById<View>(R.id.ivLogo)?.setOnClickListener {
            openUrlOrIntent(currentUrl)
        }
        // Only in debug mode, a long press on either logo opens the dialog that points the web
        // view at another server.
        if (DebugFlags.DEBUG_MODE) {
            titleBar?.findViewById<View>(R.id.ivLogo)?.setOnLongClickListener {
                showServerInputDialog()
                true
            }
            titleBar2?.findViewById<View>(R.id.ivLogo)?.setOnLongClickListener {
                showServerInputDialog()
                true
            }
        }
        subTitleRecycler = view.findViewById(R.id.sub_title_recyclerview)
        arrowBack = view.findViewById(R.id.arrow_back)
        arrowForward = view.findViewById(R.id.arrow_forward)
        subTitleRecycler?.addOnScrollListener(scrollListener)

        arrowBack?.setOnClickListener(scrollLeftListener)
        arrowForward?.setOnClickListener(scrollRightListener)

        tabBarLayout = view.findViewById(R.id.tabBar_base)

        // submenuItems may still be null at this point; setSubmenu installs a new adapter with
        // real items later.
        subTitleRecycler?.adapter = SubmenuAdapter(requireContext(), submenuItems) { onSubmenuItemClick(it) }

        // splashDismissed lives in the companion object, so once the splash has been dismissed in
        // this process, a recreated fragment removes it at once instead of showing it again.
        if (splashDismissed) {
            mainLayout!!.removeView(splashView)
            splashView = null
            splashProgressBar = null
        }

        // init the web view
        val webview: ObservableWebView = findViewCached(R.id.webview) as ObservableWebView
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        // Appends an app marker to the platform's user agent, keeping the original string in
        // front.
        webview.settings.userAgentString = webview.settings.userAgentString + " Mivoza-App/2.0.3"
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Cookies, including third-party ones for this web view, are accepted so that pages'
        // session cookies keep working.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webview, true)
        webview.isVerticalScrollBarEnabled = true

        // setup the webview
        val externalAppInterface = WebBridge(WeakReference(this))
        // The bridge holds the fragment only through a WeakReference. It is reachable from page
        // JavaScript as window.nativeBridge.
        webview.addJavascriptInterface(externalAppInterface, "nativeBridge")


        webview.webViewClient = object : WebViewClient() {
            // URL of the last page start, used by the legacy onReceivedError to react only to
            // failures of that page.
            private var lastUrl: String? = null

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                bitmap: Bitmap?
            ) {
                super.onPageStarted(view, url, bitmap)
                // Each new navigation marks the page as loading again, so page calls made
                // meanwhile are deferred until onPageFinished.
                pageLoading = true
                lastUrl = url
                showLoading()
            }

            override fun onPageFinished(
                view: WebView?,
                url: String?
            ) {
                super.onPageFinished(view, url)
                pageLoading = false
                // The deferred call re-checks the state itself. If jsReady is still false, it
                // parks itself again rather than running.
                pendingAction?.invoke()
                // Posted rather than run inline, so the push token call runs after this callback
                // returns.
                pendingPageAction?.let {
                    activity?.runOnUiThread(it)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // The old overload carries no request, so a failure counts as a page failure only
                // when its URL equals the last started page.
                if (lastUrl != null && lastUrl == failingUrl) {
                    showErrorLayout()
                }
            }
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures replace the page with the error layout; failed images
                // or scripts are ignored.
                if (request != null && request.isForMainFrame) {
                    showErrorLayout()
                }
            }

            // handle internal and external links
            private fun handleUrl(url: String?, isForMainFrame: Boolean): Boolean {
                // only urls of the main frame are handled here
                if (!isForMainFrame) {
                    // Returning false lets the web view load the URL itself, while true means the
                    // URL is consumed here. Sub-frame navigations are always left to the web view.
                    return false
                }
                val uri = Uri.parse(url)

                // links without a scheme are not opened
                if (uri?.scheme == null) {
                    // A URL that parses without a scheme is swallowed, and nothing is loaded.
                    return true
                }

                // Only http and https are considered. A link such as mailto:x is consumed with no
                // action, and a host matched by domainRegex loads in the web view.
                if (uri.scheme == "http" || uri.scheme == "https") {
                    // internal domains stay in the web view
                    if (uri.host?.let { domainRegex.containsMatchIn(it) } == true) {
                        return false
                    }
                } else {
                    // other schemes are not opened
                    return true
                }

                try {
                    // For a plain http(s) link, parseUri yields a view intent for that URL. Adding
                    // BROWSABLE and clearing component and selector leave only apps that accept
                    // browsable links as targets.
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        // The activity is started from the fragment registered at R.id.fragment,
                        // on the UI thread.
                        activity?.runOnUiThread {
                            parentFragmentManager.findFragmentById(R.id.fragment)?.let {
                                it.startActivity(intent)
                            }
                        }
                    }
                    // A link sent out, and one whose URI failed to parse, are both consumed, so
                    // the web view never loads an external host itself.
                    return true
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
                return true
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request counts as a sub-frame request, so handleUrl returns false and the
                // web view loads it.
                return handleUrl(
                    request?.url?.toString(),
                    request?.isForMainFrame ?: false
                )
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The legacy overload has no frame information, so every URL is treated as a
                // main-frame navigation.
                return handleUrl(url, true)
            }

            // Favicon requests are answered locally with a response that has no body, so the web
            // view makes no network request for them.
            @SuppressLint("NewApi")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                if (request == null) {
                    return super.shouldInterceptRequest(view, null as WebResourceRequest?)
                }
                if (request.url?.path?.endsWith("/favicon.ico", ignoreCase = true) == true) {
                    try {
                        return WebResourceResponse("image/png", null, null)
                    } catch (ex: Exception) {
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                url: String?,
            ): WebResourceResponse? {
                // Same favicon rule for the URL-only overload; a null URL goes straight to the
                // default handling.
                url ?: return super.shouldInterceptRequest(view, null as String?)
                if (url.endsWith("/favicon.ico", ignoreCase = true)) {
                    try {
                        return WebResourceResponse("image/png", null, null)
                    } catch (ex: Exception) {
                    }
                }
                return super.shouldInterceptRequest(view, url)
            }

            // An HTTP error status on the main document, such as 404 or 500, also shows the error
            // layout.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?
            ) {

                if (request != null && request.isForMainFrame) {
                    showErrorLayout()
                }
            }
        }

        webview.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                msg: String?,
                result: JsResult?
            ): Boolean {
                // window.alert becomes a native dialog, and the page's alert returns only after
                // its button confirms the result. If the dialog cannot be built, the result is
                // confirmed at once so the page is not left blocked.
                try {
                    val fragment =
                        parentFragmentManager.findFragmentById(R.id.fragment)
                    val buttonTitle =
                        fragment?.getString(R.string.submit_button) ?: "Submit"
                    AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton(buttonTitle) { _, _ ->
                            result?.confirm()
                        }
                        .show()
                } catch (e: Exception) {
                    result?.confirm()
                }
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // window.confirm never shows a dialog here and always returns false to the page.
                result?.cancel()
                return true
            }

            override fun onConsoleMessage(
                consoleMessage: ConsoleMessage?
            ): Boolean {
                // Console output is logged only in debug mode. Returning true marks the message as
                // handled in both modes.
                if (DebugFlags.DEBUG_MODE) {
                    val loggingTag = MainActivityFragment::class.java.simpleName
                    val errorMessage = consoleMessage?.message() ?: "error"
                    val fileName = consoleMessage?.sourceId() ?: "file"
                    val lineNumber = consoleMessage?.lineNumber() ?: 0
                    Log.w(loggingTag, "$errorMessage ($fileName:$lineNumber)")
                }
                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                // The prompt's default value acts as a command and the message as its argument.
                // prompt("fcm", "query") returns an empty string, and every other prompt returns
                // null to the page.
                when (defaultValue) {
                    "query" -> {
                        when (message) {
                            "fcm" -> {
                                result?.confirm("")
                            }
                            else -> result?.cancel()
                        }
                    }
                    "back", "finish" -> {
                        result?.cancel()
                    }
                    else -> result?.cancel()
                }
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // The web view waits for every chooser callback to be answered, so an outstanding
                // one is answered with null before the new one is stored.
                if (getFileCallbackArray() != null) {
                    getFileCallbackArray()!!.onReceiveValue(null)
                    setFileCallbackArray(null)
                }
                setFileCallbackArray(filePathCallback)
                // Only images are offered, whatever the page's accept types. The result comes back
                // through onActivityResult with code 1001.
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), 1001)
                return true
            }
        }
        val savedLink = savedInstanceState?.getString("saveInstance.link")
        val currentTime = Date().time
        val savedTime = savedInstanceState?.getLong("saveInstance.time", currentTime)
        // restore the saved page if it was saved less than 10 minutes ago
        if (savedLink != null && savedTime != null && (currentTime - savedTime < 10 * 60 * 1000)) {
            loadInitialUrl(savedLink + (if (savedLink.indexOf("?") >= 0) "&" else "?") + "restoreApp=1")
        } else {
            loadInitialUrl()
        }
    }

    /**
     * Waits until the page is loaded and ready, keeping only the latest deferred link.
     * JSONObject.quote turns the link into a JavaScript string literal. The page's openIntent
     * handles the link when present; otherwise document.location navigates to it.
     */
    fun openUrlOrIntent(link: String?) {
        if (link != null) {
            if (pageLoading || !jsReady) {
                pendingAction = { openUrlOrIntent(link) }
            } else {
                val quotedLink = JSONObject.quote(link)
                (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("(function() { if (window.mivozaWeb && mivozaWeb.openIntent) mivozaWeb.openIntent({link: ${quotedLink}}); else document.location = ${quotedLink}; })()", null)
                pendingAction = null
            }
        }
    }

    /**
     * The JSON text is inserted as an object literal for openIntent. Its link field is read only
     * as a navigation fallback. When the link cannot be read, only the openIntent call is
     * attempted.
     */
    fun openIntentPayload(json: String?) {
        if (json != null) {
            if (pageLoading || !jsReady) {
                pendingAction = {
                    openIntentPayload(json)
                }
            } else {
                val url: String? = try {
                    JSONObject(json).get("link") as? String
                } catch (ignored: Throwable) {
                    null
                }
                if (url != null) {
                    (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("(function() { if (window.mivozaWeb && mivozaWeb.openIntent) mivozaWeb.openIntent({object: $json}); else document.location = ${JSONObject.quote(url)}; })()", null)
                } else {
                    (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("(function() { if (window.mivozaWeb && mivozaWeb.openIntent) mivozaWeb.openIntent({object: $json}); })()", null)
                }
                pendingAction = null
            }
        }
    }

    /**
     * Logging helpers print a null code as 0.
     */
    fun logInfo(code: Int?, message: String) {
        Log.i("Console: ", "code: ${code ?: 0}, message: $message")
    }

    fun logDebug(code: Int?, message: String) {
        Log.d("Console: ", "code: ${code ?: 0}, message: $message")
    }

    fun logWarn(code: Int?, message: String) {
        Log.w("Console: ", "code: ${code ?: 0}, message: $message")
    }

    fun logError(code: Int?, message: String) {
        Log.e("Console: ", "code: ${code ?: 0}, message: $message")
    }

    /**
     * Sends the push token with ANDROID_ID as the device id, and returns early when that id is
     * null. A token already stored in default preferences is sent as is. Otherwise the token is
     * fetched, saved through MyFirebaseMessagingService.saveToken, and then sent. A failed fetch
     * only logs, and nothing is sent.
     */
    @SuppressLint("HardwareIds")
    fun registerPushToken() {
        parentFragmentManager.findFragmentById(R.id.fragment)?.activity?.let { activity ->
            val deviceId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: return
                val fcmToken = PreferenceManager.getDefaultSharedPreferences(context).getString(activity.getString(R.string.fcm_token_key), null)
                if (fcmToken == null) {
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                Log.w("MainActivityFragment", "Fetching FCM registration token failed", task.exception)
                                return@addOnCompleteListener
                            }

                            // Get new FCM registration token
                            task.result?.let {
                                    MyFirebaseMessagingService.saveToken(activity, it)
                            activity.runOnUiThread {
                                this.sendPushToken(it, deviceId)
                            }
                            }
                        }
                } else {
                    activity.runOnUiThread {
                        this.sendPushToken(fcmToken, deviceId)
                    }
                }
        }
    }

    /**
     * While a page is loading, the call parks itself in pendingPageAction. Otherwise it calls
     * updatePushToken with the token, the device id and the market string resource, and clears the
     * slot. It does not wait for jsReady.
     */
    fun sendPushToken(fcm: String, udid: String) {
        pendingPageAction = if (pageLoading) {
            Runnable {
                sendPushToken(fcm, udid)
            }
        } else {
            val market = getString(R.string.cfg_app_market)
            (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("window.mivozaWeb && mivozaWeb.updatePushToken && mivozaWeb.updatePushToken({fcm: \"${fcm}\", udid: \"${udid}\", market: \"${market}\"})", null)
            null
        }
    }

    /**
     * With an explicit URL, it loads at once. Without one, it waits for AppConfig, whose callback
     * sets currentUrl before calling loadUrl. The lambda reads currentUrl only when invoked, so it
     * sees that new value. pageLoading is set first so loadPageUrl does a real loadUrl.
     */
    private fun loadInitialUrl(initial: String? = null) {
        val loadUrl = {
            pageLoading = true
            activity?.runOnUiThread {
                loadPageUrl(initial ?: currentUrl)
            }
            Unit
        }
        if (initial != null) {
            loadUrl()
        } else {
            AppConfig.request(requireContext(), UpdateCheckCallback(loadUrl, this))
        }
    }

    fun loadPageUrl(urlInput: String?) {
        var url = urlInput ?: return

        if (Regex("^(https?://|javascript:)").containsMatchIn(url)) {
            if (DebugFlags.DEBUG_MODE) {
                Log.v(MainActivityFragment::class.java.simpleName, "try to loading url: $url")
            }
            if (!pageLoading && (findViewCached(R.id.webview) as ObservableWebView).url != null) {
                openUrlOrIntent(url)
                return
            }
        } else if (url.startsWith("/")) {
            if (DebugFlags.DEBUG_MODE) {
                Log.v(MainActivityFragment::class.java.simpleName, "try to loading relative url: $url")
            }
            url = currentUrl + url
            if (!pageLoading && (findViewCached(R.id.webview) as ObservableWebView).url != null) {
                openUrlOrIntent(url)
                return
            }
        } else {
            return
        }
        (findViewCached(R.id.webview) as ObservableWebView).loadUrl(url)
    }

    /**
     * Asks the page to open its own mobile menu; it does nothing if the page has no setMobileMenu.
     */
    fun showMobileMenu() {
        (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("(window.mivozaWeb && mivozaWeb.setMobileMenu && mivozaWeb.setMobileMenu({show: true}))", null)
    }


    /**
     * evaluateJavascript returns the result JSON-encoded, so a string arrives quoted with doubled
     * backslashes. The code halves the backslashes and strips the quotes. For example, the
     * JavaScript string \.h\.org$ arrives as "\\.h\\.org$" and becomes the pattern \.h\.org$. A
     * "null" result keeps the current pattern.
     */
    fun fetchDomainRegex() {
        (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("window.mivozaWeb && mivozaWeb.getInternallyOpenedDomainRegex && mivozaWeb.getInternallyOpenedDomainRegex()", {
            it?.takeIf { it != "null" }?.let {
                domainRegex = it.replace("\\\\", "\\").replace("^\"".toRegex(), "").replace("\"$".toRegex(), "").toRegex()
            }
        })
    }

    /**
     * Runs on the activity's UI thread; when the fragment is detached, the runnable is dropped.
     */
    private fun runOnUiThread(runnable: Runnable) = activity?.runOnUiThread(runnable)

    fun onBackPressed() {
        // the page handles the back button first; if it has no handler the web view goes back,
        // otherwise a second tap within 3 seconds closes the app
        val webview = findViewCached(R.id.webview) as ObservableWebView?
        if (webview != null && !TextUtils.isEmpty(webview.url) && !pageLoading && errorLayout == null) {
            // The page is asked only when a page is shown, has finished loading and no error
            // layout is up. In every other case the activity finishes at once.
            webview.evaluateJavascript(
                "window.mivozaWeb && mivozaWeb.onBackButtonClick && mivozaWeb.onBackButtonClick()"
            ) { result: String? ->
                when (result) {
                    "undefined", "null", "false" -> {
                        // "undefined" or "null" means the page has no handler, so history is tried
                        // first. "false" skips history and goes straight to the exit check, and
                        // any other result means the page handled the press.
                        if (result == "undefined" || result == "null") {
                            val _webview = findViewCached(R.id.webview) as ObservableWebView?
                            if (_webview != null && _webview.canGoBack()) {
                                _webview.goBack();
                                return@evaluateJavascript
                            }
                        }
                        val currentTime = Date().time
                        // Example: a press at t=10000 with lastBackPressTime 0 shows the toast; a
                        // second press at 12000 is 2000 ms later, so the activity finishes.
                        if (currentTime - lastBackPressTime > 3000) {
                            lastBackPressTime = currentTime
                            Toast.makeText(activity, R.string.system_app_exit, Toast.LENGTH_LONG)
                                .show()
                        } else {
                            activity?.finish()
                        }
                    }
                    else -> {
                        return@evaluateJavascript
                    }
                }
            }
        } else {
            activity?.finish()
        }
    }

    /**
     * Reports that the text modal with this id was cancelled; the page matches the event by id.
     * sendTextModalOk reports onOk the same way.
     */
    fun sendTextModalCancel(id: Int) {
        this.runOnUiThread {
            (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("window.mivozaWeb && mivozaWeb.textModalCallback && mivozaWeb.textModalCallback({id: $id, event: 'onCancel'})", null)
        }
    }
    fun sendTextModalOk(id: Int) {
        this.runOnUiThread {
            (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("window.mivozaWeb && mivozaWeb.textModalCallback && mivozaWeb.textModalCallback({id: $id, event: 'onOk'})", null)
        }
    }

    fun setJsReady(jsReady: Boolean) {
        this.jsReady = jsReady
    }

    /**
     * A position outside submenuItems, or a null list, is ignored. Otherwise the item's link is
     * loaded and its key highlighted.
     */
    fun onSubmenuItemClick(position: Int) {
        val item = submenuItems?.getOrNull(position)
        if (item != null) {
            loadPageUrl(item.link)
            setSubmenuSelection(item.key)
        }
    }

    /**
     * Highlights the item with this key and scrolls the strip to it. If the key is not found, only
     * the selection is updated.
     */
    private fun selectSubmenuItem(item: String?) {
        setSubmenuSelection(item)
        val index = submenuItems?.indexOfFirst {it.key == item} ?: -1
        if (index >= 0) {
            subTitleRecycler?.smoothScrollToPosition(index)
        }
    }

    /**
     * Deselects every tab button whose id is not 0, together with the text labels in the same
     * container.
     */
    private fun clearTabSelection() {
        tabIds.forEach {
            if (it != 0) {
                val button = tabBarLayout?.findViewById<ImageButton>(it)
                button?.isSelected = false
                val parent = button?.parent
                if (parent != null && parent is ViewGroup) {
                    for (i in 0 until parent.childCount) {
                        val child = parent.getChildAt(i)
                        if (child is TextView) {
                            // The button was just deselected, so each label becomes unselected
                            // too.
                            child.isSelected = button?.isSelected ?: false
                        }
                    }
                }
            }
        }
    }

    // mirrors the selection of a tab button onto the labels beside it
    private fun updateTabLabels(view: View?) {
        if (view == null) {
            return
        }
        val parent = view.parent as? ViewGroup ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is TextView) {
                child.isSelected = view.isSelected
            }
        }
    }

    /**
     * Clears all tabs, then selects the tapped one and loads the link of the TabMenuInfo at the
     * same position in tabIds.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        clearTabSelection()
        val index = tabIds.indexOf(view.id)
        if (index in 0..tabIds.size) {
            view.isSelected = true
            updateTabLabels(view)
            loadPageUrl(tabMenuItems?.get(index)?.link)
        }
    }

    /**
     * Stores the menu and gives each entry the id R.id.btn_base_index plus its position. Existing
     * buttons are reused when the bar has exactly buttonCount * 2 + 1 children; for 4 entries,
     * that means 9 children. Otherwise the bar is rebuilt from item_toolbar_button views.
     */
    @SuppressLint("InflateParams")
    private fun buildTabBar(menuList: Array<TabMenuInfo>?) {
        if (menuList != null) {
            tabMenuItems = menuList
            val tabBarView = tabBarLayout

            if (tabBarView != null) {
                tabIds = menuList.mapIndexed { index, _ ->
                    R.id.btn_base_index + index
                }
                val buttonCount = tabIds.count {
                    it != 0
                }
                if (buttonCount * 2 + 1 == tabBarView.childCount) {
                    var index = 0
                    menuList.forEach {
                        // The reuse path finds buttons by the ids from an earlier build, so that
                        // build must have used the same id scheme.
                        val imageButton = tabBarView.findViewById<ImageButton>(tabIds[index++])
                        val containerView = imageButton.parent as ViewGroup

                        bindTabButton(containerView, imageButton, it)
                    }
                } else {
                    // Clears the bar, then inflates one container per entry. Each gets width 0 and
                    // weight 1, so the entries split the bar evenly.
                    tabBarView.removeAllViewsInLayout()
                    var index: Int = 0
                    menuList.forEach {
                        // index is incremented here, so tabIds[index - 1] below is the id for the
                        // current entry.
                        if (tabIds[index++] != 0) {
                            val containerView = layoutInflater.inflate(R.layout.item_toolbar_button, null) as ConstraintLayout
                            containerView.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                            tabBarView.addView(containerView)
                            val imageButton = containerView.findViewById<ImageButton>(R.id.image_button)
                            // Taps reach onClick, which maps the button id back to its menu entry.
                            imageButton.setOnClickListener(this)
                            imageButton.id = tabIds[index - 1]
                            bindTabButton(containerView, imageButton, it)
                        }
                    }
                }
                tabBarView.postInvalidate()
            }
        }
    }

    /**
     * The icon drawable is looked up by name: icon home gives btn_home_icon. getIdentifier returns
     * 0 when no drawable has that name.
     */
    private fun bindTabButton(containerView: ViewGroup, imageButton: ImageButton, info: TabMenuInfo) {
        containerView.findViewById<TextView>(R.id.text_view).text = info.text
        containerView.findViewById<ImageView>(R.id.new_dot).visibility = if (info.hasNew) View.VISIBLE else View.GONE
        imageButton.setImageResource(resources.getIdentifier("btn_" + info.icon + "_icon", "drawable", context?.packageName))
    }

    /**
     * Waits only for the page load, not for jsReady. JSONObject.putOpt leaves out a null token or
     * error, and a failure while building or sending the payload is dropped silently.
     */
    fun completeThirdPartyLogIn(requestID: Int, type: String, method: String, token: String?, error: String?) {
        if (pageLoading) {
            pendingAction = {
                completeThirdPartyLogIn(requestID, type, method, token, error)
            }
        } else {
            try {
                val payload: JSONObject = JSONObject()
                payload.put("requestID", requestID).put("type", type).put("method", method).putOpt("token", token).putOpt("error", error)
                (findViewCached(R.id.webview) as ObservableWebView).evaluateJavascript("window.mivozaWeb && mivozaWeb.completeThirdPartyLogIn && mivozaWeb.completeThirdPartyLogIn($payload)", null)
                pendingAction = null
            } catch (e: Throwable) {
            }
        }
    }

    fun setPageLoading(pageLoading: Boolean) {
        this.pageLoading = pageLoading
    }

    fun getSubTitleView(): View? = subTitleView

    fun getMainLayout() = mainLayout

    fun getLoadingLayout() = loadingLayout

    fun setLoadingLayout(loadingLayout: RelativeLayout?) {
        this.loadingLayout = loadingLayout
    }

    internal fun setCurrentUrl(currentUrl: String) {
        this.currentUrl = currentUrl
    }

    fun getPendingAction() = pendingAction

    /**
     * Runs the parked action on the UI thread without clearing the slot; the action clears it
     * itself once it has run.
     */
    fun runPendingAction() {
        activity?.runOnUiThread {
            pendingAction?.invoke()
        }
    }

    fun getFileCallbackArray() = fileCallbackArray

    fun setFileCallbackArray(callback: ValueCallback<Array<Uri>>?) {
        fileCallbackArray = callback
    }

    /**
     * parseResult turns the chooser result into the Uri array the page expects, which is null when
     * the chooser was cancelled. The callback is answered once and then cleared.
     */
    fun onFileChooserResult(resultCode: Int, data: Intent?) {
        fileCallbackArray?.let {
            it.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileCallbackArray = null
        }
        // The single-Uri callback is answered only on RESULT_OK; it is cleared either way.
        if (fileCallback != null && resultCode == Activity.RESULT_OK) {
            data?.data?.let {
                fileCallback?.onReceiveValue(it)
            }
            fileCallback = null
        }
    }

    @SuppressLint("InflateParams")
    private fun showServerInputDialog() {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.server_input_dialog, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView)

        val editText = dialogView.findViewById<EditText>(R.id.edittext)
        builder.setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                var url = editText.text.toString().trim()
                if (!url.startsWith("http")) {
                    url = "https://$url"
                }
                currentUrl = url
                (findViewCached(R.id.webview) as ObservableWebView).loadUrl(url)
            }
            .setNegativeButton("Cancel") { dialog, id ->
                dialog.cancel()
            }

        // Create the AlertDialog object and tint its buttons once shown
        val dialog = builder.create()
        // The dialog's buttons exist only after it is shown, so the tint is applied in the show
        // listener.
        dialog.setOnShowListener {
            val color = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) resources.getColor(R.color.mivoza_purple, null) else resources.getColor(R.color.mivoza_purple)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
        }

        // Show the AlertDialog
        dialog.show()
    }

    /**
     * BillingManager reports through paymentCallback, and the callback re-posts to the main
     * looper, so completePurchase runs on the UI thread whatever thread it was called on. State 3
     * shows the progress overlay during the purchase.
     */
    fun startPurchase(itemId: String, orderId: String, paymentKey: String) {
        paymentCallback = object : (BillingManager, String, String, String?, String?, String?) -> Unit {
            override fun invoke(manager: BillingManager, key: String, code: String, sku: String?, token: String?, purchaseOrderId: String?) {
                Handler(Looper.getMainLooper()).postDelayed({
                    completePurchase(sku, token, purchaseOrderId, key, code)
                }, 1)
            }
        }

        val manager = activity?.let {
            BillingManager(it)
        }
        paymentManager = manager
        if (manager != null) {
            manager.startPurchase(itemId, orderId, paymentKey, paymentCallback!!)
        }
        showLoadingState(3)
    }

    /**
     * Does nothing if the activity is finishing or destroyed, or the web view is gone. The page
     * receives sku, token and orderId only when all three are present; otherwise only key and
     * code. The overlay is then hidden.
     */
    private fun completePurchase(sku: String?, token: String?, orderId: String?, key: String, code: String) {
        activity?.let {
            if (it.isFinishing) {
                return
            }
        }
        activity?.let {
            if (it.isDestroyed) {
                return
            }
        }
        val webview = findViewCached(R.id.webview) ?: return
        if (sku != null && token != null && orderId != null) {
            (webview as ObservableWebView).evaluateJavascript("(window.mivozaWeb && mivozaWeb.purchaseCompleted && mivozaWeb.purchaseCompleted({key: \"$key\", code: \"$code\", sku: \"$sku\", token: \"$token\", orderId: \"$orderId\"}))", null)
        } else {
            (webview as ObservableWebView).evaluateJavascript("(window.mivozaWeb && mivozaWeb.purchaseCompleted && mivozaWeb.purchaseCompleted({key: \"$key\", code: \"$code\"}))", null)
        }
        hideLoading()
        paymentCallback = null
    }

    /**
     * Only the error layout's spinner is shown, so a retried page shows progress over the error
     * screen.
     */
    fun showLoading() {
        errorLayout?.let {
            it.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    fun showSplashProgress() {
        splashProgressBar?.visibility = View.VISIBLE
    }

    /**
     * Sets loadingHidden so the strip timer removes the overlay at the strip's end. The overlay is
     * made invisible now unless its scroll strip is showing (state 2), in which case it stays
     * until the timer removes it.
     */
    fun hideLoading() {
        loadingHidden = true
        loadingLayout?.let {
            if (it.findViewById<ScrollView>(R.id.scrollView).visibility != View.VISIBLE) {
                it.visibility = View.INVISIBLE
            }
        }
        hideSplash()
        removeErrorLayout()
    }

    fun removeErrorLayout() {
        errorLayout?.let {
            mainLayout?.removeView(it)
            errorLayout = null
        }
    }

    fun hideSplash() {
        // Fades the splash out over 150 ms and removes it when the animation ends. The fields are
        // nulled at once, so a second call does nothing. splashDismissed is set even when there is
        // no splash.
        splashView?.let { splash ->
            val animator = ValueAnimator.ofFloat(1f, 0f)
            animator.addUpdateListener { animation ->
                splash.alpha = fadeInInterpolator.getInterpolation(animation.animatedValue as Float)
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    getMainLayout()?.removeView(splash)
                }
            })
            animator.interpolator = fadeOutInterpolator
            animator.duration = 150L
            animator.start()
            splashView = null
            splashProgressBar = null
        }
        splashDismissed = true
    }

    /**
     * State 2 shows the scroll strip and state 3 the progress bar, both on loadingBackground2; any
     * other state shows neither, on loadingBackground1. The overlay is inflated once and
     * constrained to fill the main layout; later calls reuse it.
     */
    @SuppressLint("InflateParams")
    fun showLoadingState(state: Int) {
        val container = mainLayout ?: return
        if (loadingLayout == null) {
            val layout = layoutInflater.inflate(R.layout.view_loading, null) as RelativeLayout
            container.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val constraints = ConstraintSet()
            constraints.clone(container)
            constraints.connect(R.id.loading, ConstraintSet.TOP, container.id, ConstraintSet.TOP, 0)
            constraints.connect(R.id.loading, ConstraintSet.LEFT, container.id, ConstraintSet.LEFT, 0)
            constraints.connect(R.id.loading, ConstraintSet.RIGHT, container.id, ConstraintSet.RIGHT, 0)
            constraints.connect(R.id.loading, ConstraintSet.BOTTOM, container.id, ConstraintSet.BOTTOM, 0)
            constraints.applyTo(container)
            loadingLayout = layout
        } else {
            loadingLayout!!.visibility = View.VISIBLE
        }
        val scrollView = loadingLayout!!.findViewById<ScrollView>(R.id.scrollView)
        scrollView.visibility = if (state == 2) View.VISIBLE else View.INVISIBLE
        loadingLayout!!.findViewById<ProgressBar>(R.id.progressBar).visibility = if (state == 3) View.VISIBLE else View.INVISIBLE
        val backgroundRes = if (state == 2 || state == 3) R.color.loadingBackground2 else R.color.loadingBackground1
        val backgroundColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(backgroundRes, null) else resources.getColor(backgroundRes)
        loadingLayout!!.setBackgroundColor(backgroundColor)
        // Only one strip timer runs at a time; a new state restarts it.
        scrollTimer?.cancel()
        scrollTimer = Timer()
        // steps the loading strip every 100 ms; at its end the layout is removed once loading
        // has finished, otherwise the strip starts over
        scrollTimer!!.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    val scrollX = scrollView.scrollX
                    // The strip runs to 1400 dp. Each tick rounds scrollX / 130 to the nearest
                    // whole number, adds 1, and scrolls to that many times 130 dp, so the first
                    // tick from 0 goes to 130 dp.
                    if (scrollX >= DisplayUtil.dpToPx(1400f)) {
                        if (loadingHidden) {
                            scrollTimer?.cancel()
                            scrollTimer = null
                            getLoadingLayout()?.let {
                                container.removeView(it)
                            }
                            setLoadingLayout(null)
                        } else {
                            scrollView.scrollTo(0, 0)
                        }
                    } else {
                        val step = 130f
                        scrollView.scrollTo(DisplayUtil.dpToPx((Math.rint((scrollX / step).toDouble()).toFloat() + 1) * step), 0)
                    }
                }
            }
        }, 0L, 100L)
        // Cleared after the timer is scheduled, so the overlay stays until a later hideLoading
        // sets it again.
        loadingHidden = false
        hideSplash()
        removeErrorLayout()
    }

    /**
     * Marks loading as finished and shows the error screen. An existing error layout only has its
     * spinner hidden. A new one is inserted before the tabBar view, spans the web view's top and
     * sides down to the tab bar, and hides the splash.
     */
    @SuppressLint("InflateParams")
    fun showErrorLayout() {
        pageLoading = false
        val container = mainLayout ?: return
        if (errorLayout != null) {
            errorLayout!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        } else {
            val layout = layoutInflater.inflate(R.layout.layout_error, null) as LinearLayout
            container.addView(
                layout,
                container.indexOfChild(container.findViewById<View>(R.id.tabBar)),
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val constraints = ConstraintSet()
            constraints.clone(container)
            constraints.connect(R.id.errorLayout, ConstraintSet.TOP, R.id.webview, ConstraintSet.TOP, 0)
            constraints.connect(R.id.errorLayout, ConstraintSet.LEFT, R.id.webview, ConstraintSet.LEFT, 0)
            constraints.connect(R.id.errorLayout, ConstraintSet.RIGHT, R.id.webview, ConstraintSet.RIGHT, 0)
            constraints.connect(R.id.errorLayout, ConstraintSet.BOTTOM, R.id.tabBar, ConstraintSet.TOP, 0)
            constraints.applyTo(container)
            errorLayout = layout
            // Without any tab menu yet, a single default tab is built so the error screen has a
            // tab to tap.
            if (tabMenuItems == null) {
                buildTabBar(arrayOf(TabMenuInfo("home", "home", "\ud648", "/", false)))
            }
            hideSplash()
        }
    }

    /**
     * Both title bars carry the same title, so switching bars keeps it.
     */
    private fun setTitle(title: String?) {
        titleView?.text = title
        titleView2?.text = title
    }

    /**
     * show false hides both bars. An empty or null list shows the plain title bar. A list shows
     * the second bar with a new strip adapter. The arrows are re-checked after any change.
     */
    private fun setSubmenu(submenuList: Array<SubmenuInfo>?, show: Boolean) {
        submenuItems = submenuList
        if (!show) {
            titleBar?.visibility = View.GONE
            titleBar2?.visibility = View.GONE
        } else if (submenuList == null || submenuList.isEmpty()) {
            titleBar?.visibility = View.VISIBLE
            titleBar2?.visibility = View.GONE
        } else {
            subTitleRecycler?.let {
                it.adapter = SubmenuAdapter(requireContext(), submenuList) {
                    onSubmenuItemClick(it)
                }
            }
            subTitleRecycler?.invalidate()
            titleBar?.visibility = View.GONE
            titleBar2?.visibility = View.VISIBLE
        }
        scheduleScrollCheck()
    }

    /**
     * notifyDataSetChanged redraws every item so the old highlight is cleared as well.
     */
    private fun setSubmenuSelection(key: String?) {
        (subTitleRecycler?.adapter as? SubmenuAdapter)?.let {
            it.setSelectedKey(key)
            it.notifyDataSetChanged()
        }
    }

    /**
     * A null navigation still reaches titleBarChanged, which clears the title and shows the plain
     * bar; the tab bar is left unchanged.
     */
    fun applyNavigation(navigation: Navigation?) {
        titleBarChanged(navigation?.gnb)
        applyTabBar(navigation?.tabBar)
    }

    /**
     * show false hides the bar's container. When tabs already exist and no menuList arrives,
     * nothing changes, and activeMenu is not applied. Otherwise the bar is shown and rebuilt, and
     * then the tab whose key equals activeMenu is selected.
     */
    fun applyTabBar(tabBar: Navigation.TabBar?) {
        if (tabBar == null) {
            return;
        }
        if (tabBar.show == false) {
            (tabBarLayout?.parent as? View)?.visibility = View.GONE
            return
        } else if (tabMenuItems != null && tabBar.menuList == null) {
            return
        } else {
            (tabBarLayout?.parent as? View)?.visibility = View.VISIBLE
            buildTabBar(tabBar.menuList)
        }
        val index = tabMenuItems?.indexOfFirst {  tabBar.activeMenu == it.key} ?: -1
        if (index >= 0) {
            // Uses the same id scheme as buildTabBar, so the position in tabMenuItems finds its
            // button.
            val tabId = R.id.btn_base_index + index
            val tabButton = tabBarLayout?.findViewById<ImageButton?>(tabId)
            clearTabSelection()
            if (tabButton != null) {
                tabButton.isSelected = true
                // update text
                val parent = tabButton.parent
                if (parent is ViewGroup) {
                    for (i in 0 until parent.childCount) {
                        val child = parent.getChildAt(i)
                        if (child is TextView) {
                            child.isSelected = tabButton.isSelected
                        }
                    }
                }
            }
        }
    }

    /**
     * A null title bar counts as shown, so the plain bar appears with an empty title.
     */
    private fun titleBarChanged(titleBar: Navigation.TitleBar?) {
        setTitle(titleBar?.title)
        setSubmenu(titleBar?.subMenuList, if (titleBar != null) titleBar.show else true)
        selectSubmenuItem(titleBar?.activeSubMenu)
    }

    companion object {
        /**
         * Process-wide flag: once the splash is dismissed, a recreated fragment skips the splash.
         */
        private var splashDismissed = false
    }
}
