/*
 * Exposes native Android features to the page in a WebView through methods marked
 * @JavascriptInterface, each taking a JSON string from JavaScript. Those methods run on a
 * background thread the WebView keeps for bridge calls, so each parses its arguments there and
 * posts any view or activity work through runOnUiThread. The fragment and activity are reached
 * only through a weak reference that is read again at each use, so calls made after the fragment
 * is gone do nothing. updateTokens stores tokens in default SharedPreferences and getAppInfo reads
 * them back. Third-party sign-in results return to the fragment tagged with the request id the
 * page supplied.
 */
package app.webbridge

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import com.mivoza.android.MainActivity
import com.mivoza.android.MainActivityFragment
import com.mivoza.android.global.R
import com.mivoza.android.manager.DownloadMethod
import com.mivoza.android.manager.FileDownloadHandler
import com.mivoza.android.manager.FileDownloadParams
import com.mivoza.android.model.Navigation
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import auth.AuthErrorCode
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the fragment weakly so the WebView keeping this bridge does not keep the fragment alive;
 * every member reaches it through the getters below, which yield null once it is collected.
 */
class WebBridge(
    private val fragmentRef: WeakReference<MainActivityFragment>
) {

    init {
        // Stores the application context, not the fragment's, in the shared companion field; a
        // later bridge overwrites the value, and a fragment or context that is already gone sets
        // it to null.
        context = fragmentRef.get()?.context?.applicationContext
    }

    /**
     * Read fresh on each access rather than cached, so a callback that runs later sees null once
     * the fragment is gone.
     */
    private val fragment: MainActivityFragment?
        get() = fragmentRef.get()

    /**
     * Null when the fragment is gone or is not attached to an activity.
     */
    private val activity: Activity?
        get() = fragment?.activity

    @JavascriptInterface
    fun onPageLoaded(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - onPageLoaded: ${args ?: ""}")
        }
        // hideSplash touches views, so it is posted to the main thread; if the activity is gone,
        // nothing is posted.
        activity?.runOnUiThread {
            fragment?.hideSplash()
        }
    }

    @JavascriptInterface
    fun onInitialized(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - onInitialized: ${args ?: ""}")
        }
        // The steps run in sequence inside one posted block, so setJsReady(true) has taken effect
        // before fetchDomainRegex, runPendingAction and registerPushToken are called.
        activity?.runOnUiThread {
            fragment?.apply {
                setJsReady(true)
                fetchDomainRegex()
                hideSplash()
                runPendingAction()
                registerPushToken()
            }
        }
    }

    @JavascriptInterface
    fun onLoaded(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - onLoaded: ${args ?: ""}")
        }
        // Unlike onInitialized, this neither marks the script ready nor registers the push token;
        // it only clears the splash and runs the pending action.
        activity?.runOnUiThread {
            fragment?.apply {
                hideSplash()
                runPendingAction()
            }
        }
    }

    @JavascriptInterface
    fun setNav(args: String?) {
        // A null payload is dropped before anything is logged.
        if (args == null) return
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - setNav: $args")
        }

        // Gson parses on the bridge thread, so a malformed payload throws here, before anything is
        // posted to the fragment.
        val navigation = Gson().fromJson(args, Navigation::class.java)
        activity?.runOnUiThread {
            fragment?.applyNavigation(navigation)
        }
    }

    @JavascriptInterface
    @SuppressLint("ApplySharedPref")
    fun updateTokens(args: String?) {
        // The payload carries the tokens themselves, so it is not logged
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - updateTokens")
        }

        try {
            // The editor gathers both changes and commit writes them together, synchronously, on
            // the bridge thread rather than the main thread, which is why the lint check on commit
            // is suppressed.
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity).edit()
            val appTokenKey = activity?.getString(R.string.app_token_key)
            val userTokenKey = activity?.getString(R.string.user_token_key)
            // A null payload becomes an empty object, so both keys are absent and both stored
            // tokens are removed; invalid JSON throws JSONException, caught below before commit,
            // leaving stored tokens unchanged.
            val tokens = JSONObject(args ?: "{}")
            // An empty token clears the stored one
            val appToken = tokens.optString("appToken", "")
            // For example {"appToken":"a"} stores a as the app token and removes the stored user
            // token.
            if (appToken.isNotEmpty()) {
                sharedPrefs.putString(appTokenKey, appToken)
            } else {
                sharedPrefs.remove(appTokenKey)
            }
            val userToken = tokens.optString("userToken", "")
            if (userToken.isNotEmpty()) {
                sharedPrefs.putString(userTokenKey, userToken)
            } else {
                sharedPrefs.remove(userTokenKey)
            }
            sharedPrefs.commit()
        } catch (_: JSONException) {
        }
    }

    @JavascriptInterface
    fun getAppInfo(args: String?): String {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - getAppInfo: ${args ?: ""}")
        }

        // Reads the same two keys that updateTokens writes; a key with no stored value is left out
        // of the tokens object instead of being written as null.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val appToken = sharedPrefs.getString(activity?.getString(R.string.app_token_key), null)
        val userToken = sharedPrefs.getString(activity?.getString(R.string.user_token_key), null)

        // Platform and version fields are fixed literals; the tokens object is nested under
        // "tokens" and the whole object is returned to the page synchronously as a string.
        val appInfo = JSONObject("{\"type\": \"android\", \"version\": \"2.0.3\", \"versionCode\": \"26\"}")
        val tokens = JSONObject().also {
            if (appToken != null) it.put("appToken", appToken)
            if (userToken != null) it.put("userToken", userToken)
        }
        appInfo.put("tokens", tokens)

        return appInfo.toString()
    }

    @JavascriptInterface
    fun setLogLevel(args: String?) {
        JSONObject(args ?: "{}").get("level") as? String
    }

    @JavascriptInterface
    fun debug(args: String?) {
        // debug, info, warn and error parse alike: code is kept only when the JSON value is an
        // Int, so {"code":3} gives 3 while {"code":"3"} gives null, and a message that is not a
        // string returns without logging.
        val log = JSONObject(args ?: "{}")
        val code = log.opt("code") as? Int
        val message = log.get("message") as? String ?: return

        activity?.runOnUiThread {
            fragment?.logDebug(code, message)
        }
    }

    @JavascriptInterface
    fun info(args: String?) {
        val log = JSONObject(args ?: "{}")
        // Same parsing as debug, forwarded to logInfo on the main thread.
        val code = log.opt("code") as? Int
        val message = log.get("message") as? String ?: return

        activity?.runOnUiThread {
            fragment?.logInfo(code, message)
        }
    }

    @JavascriptInterface
    fun warn(args: String?) {
        val log = JSONObject(args ?: "{}")
        // Same parsing as debug, forwarded to logWarn on the main thread.
        val code = log.opt("code") as? Int
        val message = log.get("message") as? String ?: return

        activity?.runOnUiThread {
            fragment?.logWarn(code, message)
        }
    }

    @JavascriptInterface
    fun error(args: String?) {
        val log = JSONObject(args ?: "{}")
        // Same parsing as debug, forwarded to logError on the main thread.
        val code = log.opt("code") as? Int
        val message = log.get("message") as? String ?: return

        activity?.runOnUiThread {
            fragment?.logError(code, message)
        }
    }

    @JavascriptInterface
    fun startInAppPurchase(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - startInAppPurchase: ${args ?: ""}")
        }

        try {
            // Every field is read with get, which throws on a missing key; that and malformed JSON
            // are caught below, so no purchase starts and the page gets no reply.
            val purchase = JSONObject(args ?: "{}")
            val itemId = purchase.get("itemId")
            val orderId = purchase.get("orderId")
            val paymentKey = purchase.get("paymentKey")

            // All three values must be JSON strings, so a numeric orderId such as 42 is rejected
            // here.
            if (itemId !is String || orderId !is String || paymentKey !is String) return
            activity?.runOnUiThread {
                fragment?.startPurchase(itemId, orderId, paymentKey)
            }
        } catch (_: Exception) {
        }
    }

    @JavascriptInterface
    fun tryThirdPartyLogin(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - tryThirdPartyLogin: ${args ?: ""}")
        }
        if (args == null) return

        try {
            val request = JSONObject(args)
            // requestID must be a JSON integer; it travels to the login helper and comes back with
            // the result so the page can match the reply to its request.
            val id = request.get("requestID") as? Int ?: return
            val method = request.get("method") as? String ?: return

            // A method other than the three listed does nothing and sends no reply.
            when (method) {
                "facebook" -> activity?.let {
                    // The sign-in calls exist only on MainActivity; for any other activity the
                    // return leaves tryThirdPartyLogin itself without replying.
                    if (it !is MainActivity) return
                    it.runOnUiThread {
                        // Inside these blocks it is the activity from let and this is still the
                        // bridge.
                        loginWithFacebook(it, this, id)
                    }
                }

                "google" -> activity?.let {
                    if (it !is MainActivity) return
                    it.runOnUiThread {
                        loginWithGoogle(it, this, id)
                    }
                }

                "naver" -> activity?.let {
                    if (it !is MainActivity) return
                    it.runOnUiThread {
                        loginWithNaver(it, this, id)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    @JavascriptInterface
    fun showNativeShareUI(args: String) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
        }
        val sharing = JSONObject(args)

        // Shares text first, then an image, then a url
        var item = sharing.opt("text") as? String
        if (item != null) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, item)
        } else {
            item = sharing.opt("image") as? String
            if (item != null) {
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(item))
                // The image uri also goes into clipData so the read grant set on the next line
                // reaches the app picked in the chooser.
                intent.clipData = ClipData.newRawUri(null, Uri.parse(item))
                // flags is assigned rather than combined, so it replaces any flags set earlier on
                // this intent.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else {
                item = sharing.opt("url") as? String
                if (item != null) {
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, item)
                }
            }
        }
        // When none of text, image or url is a string, the chooser still opens for an ACTION_SEND
        // intent with no type or extras.
        activity?.runOnUiThread {
            // A null title gives the system's default chooser title.
            val shareIntent = Intent.createChooser(intent, null)
            activity?.startActivity(shareIntent)
        }
    }

    @JavascriptInterface
    fun downloadFile(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - downloadFile: ${args ?: ""}")
        }
        // Captured once into a local so the posted block uses the same activity that was checked
        // here.
        val activity = activity ?: return

        val downloadRequest = JSONObject(args ?: "{}")
        // Each field is read on its own, so a missing key or a non-string value yields null for
        // that field instead of failing the others.
        val url = try { downloadRequest.get("url") as? String } catch (_: Exception) { null }
        val name = try { downloadRequest.get("fileName") as? String } catch (_: Exception) { null }
        val method = try { downloadRequest.get("method") as? String } catch (_: Exception) { null }

        if (url == null || method == null || name == null) {
            FirebaseCrashlytics.getInstance().log("AndroidBridge.downloadFile() failed due to parameter incompleteness")
            Log.e("AndroidBridge", "Invalid downloadFile request. url / method / fileName is required.")
            return
        }
        // valueOf matches the enum constant name exactly, case included; an unknown name is logged
        // to Crashlytics and the request dropped.
        val downloadMethod = try { DownloadMethod.valueOf(method) } catch (_: IllegalArgumentException) {
            FirebaseCrashlytics.getInstance().log("Unsupported method: $method")
            return
        }
        activity.runOnUiThread {
            FileDownloadHandler.requestDownload(activity, FileDownloadParams(url, name, downloadMethod))
        }
    }

    @JavascriptInterface
    fun updateApp(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - updateApp: ${args ?: ""}")
        }

        activity?.runOnUiThread {
            // This block already runs on the main thread, so the runOnUiThread inside finish runs
            // at once and the activity finishes right after the store intent is started.
            startIntentUri(AppLinks.StoreUpdate.get())
            finish(null)
        }
    }

    @JavascriptInterface
    fun finish(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - finish: ${args ?: ""}")
        }

        activity?.runOnUiThread {
            activity?.finish()
        }
    }

    @JavascriptInterface
    fun openExternalLink(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - openOutlink: ${args ?: ""}")
        }
        // A null, malformed or url-less payload gives null, and startIntentUri then returns
        // without opening anything.
        val url = try {
            val linkRequest = JSONObject(args ?: "{}")
            linkRequest.get("url") as? String
        } catch (_: Exception) {
            null
        }

        startIntentUri(url)
    }


    /**
     * Turns the sign-in callback into one of three results for the fragment: success with the
     * token, error with the message, or cancel when neither is set. The fragment is looked up when
     * the callback fires, so a late result after it is gone is dropped.
     */
    private fun loginWithFacebook(activity: MainActivity, bridge: WebBridge, requestID: Int) {
        activity.signInWithFacebook { token, error ->
            val fragment = bridge.fragment ?: return@signInWithFacebook
            when {
                token != null -> fragment.completeThirdPartyLogIn(
                    requestID,
                    "success",
                    "facebook",
                    token,
                    null
                )

                error != null -> fragment.completeThirdPartyLogIn(
                    requestID,
                    "error",
                    "facebook",
                    null,
                    error.message
                )

                else -> fragment.completeThirdPartyLogIn(requestID, "cancel", "facebook", null, null)
            }
        }
    }

    /**
     * For example, an error carrying the cancelled code and a message is sent as cancel for google
     * with null token and null message, so the message is dropped.
     */
    private fun loginWithGoogle(activity: MainActivity, bridge: WebBridge, requestID: Int) {
        activity.signInWithGoogle { token, error ->
            val fragment = bridge.fragment ?: return@signInWithGoogle
            when {
                token != null -> fragment.completeThirdPartyLogIn(
                    requestID,
                    "success",
                    "google",
                    token,
                    null
                )

                // A cancelled sign-in is reported as a cancel, not an error
                error != null && error.code != AuthErrorCode.CANCELLED.code -> fragment.completeThirdPartyLogIn(
                    requestID,
                    "error",
                    "google",
                    null,
                    error.message
                )

                else -> fragment.completeThirdPartyLogIn(requestID, "cancel", "google", null, null)
            }
        }
    }

    /**
     * Same three-way result as the other providers, with no special case for a cancelled error
     * code.
     */
    private fun loginWithNaver(activity: MainActivity, bridge: WebBridge, requestID: Int) {
        activity.signInWithNaver { token, error ->
            val fragment = bridge.fragment ?: return@signInWithNaver
            when {
                token != null -> fragment.completeThirdPartyLogIn(requestID, "success", "naver", token, null)
                error != null -> fragment.completeThirdPartyLogIn(requestID, "error", "naver", null, error.message)
                else -> fragment.completeThirdPartyLogIn(requestID, "cancel", "naver", null, null)
            }
        }
    }

    @JavascriptInterface
    fun removeLoading(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - removeLoading: ${args ?: ""}")
        }
        // hideLoading runs whatever step setLoading last showed.
        activity?.runOnUiThread {
            fragment?.hideLoading()
        }
    }

    @JavascriptInterface
    fun setLoading(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - addLoading: ${args ?: ""}")
        }
        if (args == null) return
        try {
            val loadingArgs = JSONObject(args)
            activity?.runOnUiThread {
                // step defaults to 2 when missing or not an integer, so {} shows step 2 and
                // {"step":1} shows step 1; a null payload returns earlier and shows nothing.
                fragment?.showLoadingState(loadingArgs.opt("step") as? Int ?: 2)
            }
        } catch (_: Exception) {
        }
    }

    @JavascriptInterface
    fun setPreventScreenCapture(args: String?) {
        activity?.runOnUiThread {
            // FLAG_SECURE keeps window content out of screenshots and non-secure displays until
            // removePreventScreenCapture clears it; the argument is not read.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    @JavascriptInterface
    fun removePreventScreenCapture(args: String?) {
        activity?.runOnUiThread {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    @JavascriptInterface
    fun textModal(args: String?) {
        if (DebugFlags.DEBUG_MODE) {
            Log.w("AndroidBridge", "JSI - textModal: ${args ?: ""}")
        }
        if (args == null) return
        try {
            val textModalArgs = JSONObject(args)
            // id is required and is sent back through sendTextModalOk or sendTextModalCancel so
            // the page can tell which dialog was answered.
            val id = textModalArgs.get("id") as? Int ?: return
            val title = textModalArgs.opt("title") as? String
            val contents = textModalArgs.opt("contents") as? String
            val ok = textModalArgs.opt("okText") as? String
            val cancel = textModalArgs.opt("cancelText") as? String

            // Missing title, contents or ok text fall back to fixed defaults; without cancelText
            // no negative button is added, so the dialog offers only the positive one.
            val builder = AlertDialog.Builder(activity)
                .setTitle(title ?: "Sunnyleaf")
                .setMessage(contents ?: "")
                .setPositiveButton(ok ?: "확인") { _, _ ->
                    fragment?.sendTextModalOk(id)
                }

            if (cancel != null) {
                builder.setNegativeButton(cancel) { _, _ ->
                    fragment?.sendTextModalCancel(id)
                }
            }

            // The builder is prepared on the bridge thread and only create and show run on the
            // main thread.
            activity?.runOnUiThread {
                builder.create().show()
            }
        } catch (_: Exception) {
        }
    }

    private fun startIntentUri(url: String?) {
        try {
            // url ?: return leaves the whole method when url is null; URI_INTENT_SCHEME accepts
            // intent: uris as well as ordinary ones such as https links.
            Intent.parseUri(url ?: return, Intent.URI_INTENT_SCHEME)?.let { intent ->
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector makes the system resolve the target from action,
                // data and categories, and the added BROWSABLE category limits matches to
                // activities that declare it.
                intent.component = null
                intent.selector = null
                // Masks out all four uri grant flags; for example an intent: uri carrying read and
                // write grants plus a new-task flag keeps only the new-task flag.
                intent.flags = intent.flags and (
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    ).inv()
                // Started through the fragment; when reached from updateApp this nested post runs
                // at once because it is already on the main thread.
                activity?.runOnUiThread {
                    fragment?.startActivity(intent)
                }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    companion object {
        // the context the last bridge was made with, read by BillingManager
        var context: Context? = null
    }
}
