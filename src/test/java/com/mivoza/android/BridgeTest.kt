/*
 * Calls the bridge methods the page uses on nativeBridge and checks their native effects. These
 * include the JavaScript evaluated back into the web view, view changes, started intents, toasts,
 * dialogs, log lines, download requests and window flags. Each test launches MainActivity through
 * AppTestBase and usually marks the page ready. It then calls bridge methods directly, or on a
 * separate thread the way the web view does. lastJs holds only the most recently evaluated script,
 * so each assertion on it follows directly after the call it checks.
 */
package com.mivoza.android

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivoza.android.global.R
import com.mivoza.android.model.ThirdpartyAuthError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import signin.SignInStandIn

class BridgeTest : AppTestBase() {
    @Test
    fun pageLifecycleRunsThePendingActionAndSendsThePushToken() {
        launch()
        // ANDROID_ID is set before the page reports ready, so the token message carries it as the
        // udid.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        webView.webViewClient.onPageFinished(webView, shadowWeb.lastLoadedUrl)
        // The logo is clicked before onInitialized, and its openIntent only shows up once the page
        // reports initialized. This is the pending action the test name refers to.
        activity.findViewById<View>(R.id.ivLogo).performClick()
        bridge.onInitialized(null)
        assertTrue(lastJs!!.contains(openIntentJs("https://m.dillyhub.example")))
        // The token message appears only after the looper has been advanced, hence the 500 ms
        // idle.
        idle(500)
        // The fcm value is whatever token the app holds, so the pattern only requires a non-empty
        // quoted string.
        assertTrue(Regex("updatePushToken\\(\\{fcm: \"[^\"]+\", udid: \"device-1\", market: \"google\"}\\)").containsMatchIn(lastJs!!))
        assertNull(activity.findViewById(R.id.splash))
    }

    @Test
    fun pushTokenKeptByTheMessagingServiceIsSent() {
        // onNewToken saves the token to shared preferences before the activity exists. The page
        // later receives this saved value.
        org.robolectric.Robolectric.buildService(com.mivoza.android.push.MyFirebaseMessagingService::class.java)
            .create().get().onNewToken("kept-token")
        launch()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        pageReady()
        assertTrue(lastJs!!.contains("updatePushToken({fcm: \"kept-token\", udid: \"device-2\", market: \"google\"})"))
    }

    @Test
    fun setNavBuildsTheBarsAndTheirClicksLoadLinks() {
        launch()
        pageReady()
        // gnb has a title and a submenu, with activeSubMenu b, which is row 1. tabBar has
        // activeMenu me, which is tab 1, and its hasNew flag should show the dot.
        bridge.setNav(
            """{"gnb":{"title":"Shop","activeSubMenu":"b","subMenuList":[{"key":"a","text":"A","link":"/a"},{"key":"b","text":"B","link":"/b"}]},
            "tabBar":{"activeMenu":"me","menuList":[{"key":"home","icon":"home","text":"홈","link":"/"},{"key":"me","icon":"home","text":"Me","link":"/me","hasNew":true}]}}"""
        )
        // The bars are built through the main looper, so it is advanced before any views are read.
        idle(100)
        val titleBar2 = activity.findViewById<View>(R.id.main_titlebar2)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_titlebar).visibility)
        assertEquals(View.VISIBLE, titleBar2.visibility)
        assertEquals("Shop", titleBar2.findViewById<TextView>(R.id.main_title_textview).text)
        assertFalse(activity.findViewById<View>(R.id.arrow_forward).isEnabled)
        val submenu = activity.findViewById<RecyclerView>(R.id.sub_title_recyclerview)
        assertTrue(submenu.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
        submenu.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(lastJs!!.contains(openIntentJs("https://m.dillyhub.example/a")))

        val tabs = activity.findViewById<android.view.ViewGroup>(R.id.tabBar_base)
        assertEquals(2, tabs.childCount)
        // Tab button ids count up from btn_base_index by position, so +1 is the second tab, me.
        assertTrue(tabs.findViewById<View>(R.id.btn_base_index + 1).isSelected)
        assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById<ImageView>(R.id.new_dot).visibility)
        tabs.findViewById<View>(R.id.btn_base_index).performClick()
        assertTrue(tabs.findViewById<View>(R.id.btn_base_index).isSelected)
        assertTrue(lastJs!!.contains(openIntentJs("https://m.dillyhub.example/")))

        // With show set to false, both bars are hidden. This is checked without advancing the
        // looper.
        bridge.setNav("""{"gnb":{"show":false},"tabBar":{"show":false}}""")
        assertEquals(View.GONE, titleBar2.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tabBar).visibility)
    }

    @Test
    fun tokensAreStoredReportedAndClearedWhenEmpty() {
        launch()
        // Both tokens are stored and come back unchanged under tokens in getAppInfo.
        bridge.updateTokens("""{"appToken":"app-1","userToken":"user-1"}""")
        val info = JSONObject(bridge.getAppInfo(null))
        // type, version and versionCode describe the running build: android, 2.0.3 and 26.
        assertEquals("android 2.0.3 26", "${info["type"]} ${info["version"]} ${info["versionCode"]}")
        assertEquals("""{"appToken":"app-1","userToken":"user-1"}""", info.getJSONObject("tokens").toString())
        // An empty userToken removes that entry instead of storing an empty string. appToken is
        // simply replaced.
        bridge.updateTokens("""{"appToken":"app-2","userToken":""}""")
        assertEquals("""{"appToken":"app-2"}""", JSONObject(bridge.getAppInfo(null)).getJSONObject("tokens").toString())
    }

    @Test
    fun pageLogLinesCarryCodeAndMessage() {
        launch()
        // The expected list still contains the debug and info lines after level warn is set, so
        // all four calls reach the log.
        bridge.setLogLevel("""{"level":"warn"}""")
        bridge.debug("""{"code":1,"message":"d"}""")
        bridge.info("""{"code":2,"message":"i"}""")
        bridge.warn("""{"code":3,"message":"w"}""")
        bridge.error("""{"code":4,"message":"e"}""")
        // A message without a code is logged with code 0.
        bridge.error("""{"message":"no code"}""")
        val lines = ShadowLog.getLogsForTag("Console: ").map { it.type to it.msg }
        assertEquals(
            listOf(Log.DEBUG to "code: 1, message: d", Log.INFO to "code: 2, message: i", Log.WARN to "code: 3, message: w", Log.ERROR to "code: 4, message: e",
                Log.ERROR to "code: 0, message: no code"),
            lines
        )
    }

    @Test
    fun purchaseWithoutStoreServiceReportsItsCodeToThePage() {
        launch()
        pageReady()
        // Without a store service the purchase cannot go through. The spinner shows at once, and
        // the failure arrives later.
        bridge.startInAppPurchase("""{"itemId":"gem_100","orderId":"order-1","paymentKey":"key-1"}""")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading).findViewById<View>(R.id.progressBar).visibility)
        await { lastJs!!.contains("purchaseCompleted") }
        // The page gets the orderId back as key, together with the code as a string.
        assertTrue(lastJs!!.contains("purchaseCompleted({key: \"order-1\", code: \"3\"})"))
        assertEquals(activity.getString(R.string.payment_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googleSignInBackedOutIsReportedAsCancel() {
        launch()
        pageReady()
        // No answer is set for this sign-in, and the page is told cancel, with the requestID and
        // method echoed back.
        bridge.tryThirdPartyLogin("""{"requestID":5,"method":"google"}""")
        assertTrue(lastJs!!.contains("""completeThirdPartyLogIn({"requestID":5,"type":"cancel","method":"google"})"""))
    }

    @Test
    fun signInOutcomesReachThePageByType() {
        launch()
        pageReady()
        // nextAnswer decides what the next sign-in returns. A token gives type success with that
        // token.
        SignInStandIn.nextAnswer = "fb-token" to null
        bridge.tryThirdPartyLogin("""{"requestID":1,"method":"facebook"}""")
        assertTrue(lastJs!!.contains(""""requestID":1,"type":"success","method":"facebook","token":"fb-token"}"""))
        // An error answer gives type error with the error's message, whatever its code or
        // provider.
        SignInStandIn.nextAnswer = null to ThirdpartyAuthError(7, "network")
        bridge.tryThirdPartyLogin("""{"requestID":2,"method":"google"}""")
        assertTrue(lastJs!!.contains(""""requestID":2,"type":"error","method":"google","error":"network"}"""))
        SignInStandIn.nextAnswer = null to ThirdpartyAuthError(3, "denied")
        bridge.tryThirdPartyLogin("""{"requestID":3,"method":"naver"}""")
        assertTrue(lastJs!!.contains(""""requestID":3,"type":"error","method":"naver","error":"denied"}"""))
        // Nothing is set for this call and the result is cancel. This shows the previous answer
        // was used up by request 3.
        bridge.tryThirdPartyLogin("""{"requestID":4,"method":"naver"}""")
        assertTrue(lastJs!!.contains(""""requestID":4,"type":"cancel","method":"naver"}"""))
    }

    @Test
    fun shareSendsTextElseImageElseUrl() {
        launch()
        // Every share starts a chooser that wraps the real send intent, and this helper unwraps
        // it.
        fun shared(args: String): Intent {
            bridge.showNativeShareUI(args)
            val chooser = nextStarted()!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
        }
        val text = shared("""{"text":"hello","url":"https://m.dillyhub.example/p"}""")
        assertEquals("text/plain hello", "${text.type} ${text.getStringExtra(Intent.EXTRA_TEXT)}")
        val image = shared("""{"image":"content://media/1","url":"https://m.dillyhub.example/p"}""")
        assertEquals("image/* content://media/1", "${image.type} ${image.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)}")
        val url = shared("""{"url":"https://m.dillyhub.example/p"}""")
        assertEquals("text/plain https://m.dillyhub.example/p", "${url.type} ${url.getStringExtra(Intent.EXTRA_TEXT)}")
    }

    @Test
    fun downloadWaitsForPermissionThenCarriesTheAppToken() {
        launch()
        bridge.updateTokens("""{"appToken":"app-1"}""")
        // The permission is not granted yet, so the request is held and the permission is asked
        // for instead. Nothing reaches DownloadManager.
        bridge.downloadFile("""{"url":"https://m.dillyhub.example/f.pdf","fileName":"f.pdf","method":"PRIVATE_DOWNLOAD"}""")
        val manager = activity.getSystemService(DownloadManager::class.java)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(0, shadowOf(manager).requestCount)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Feeding a grant back into the activity flushes the held request. The request carries the
        // stored appToken as a Bearer header.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, shadowOf(manager).requestCount)
        val request = shadowOf(manager).getRequest(0)
        assertEquals(listOf(android.util.Pair("Authorization", "Bearer app-1")), shadowOf(request).requestHeaders)
        assertEquals(activity.getString(R.string.download_start_toast), ShadowToast.getTextOfLatestToast())

        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast names id 0, the first request, which is marked successful. The app answers
        // with a completion toast naming the file.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idle()
        assertEquals(activity.getString(R.string.download_completed, "f.pdf"), ShadowToast.getTextOfLatestToast())

        // granted now, with no app token stored: enqueued without the header
        bridge.updateTokens("""{"appToken":""}""")
        // Run on a separate thread, as the web view would. With permission already granted, the
        // request is enqueued directly once the looper runs.
        onBridgeThread { bridge.downloadFile("""{"url":"https://m.dillyhub.example/g.pdf","fileName":"g.pdf","method":"PRIVATE_DOWNLOAD"}""") }
        idle()
        assertEquals(2, shadowOf(manager).requestCount)
        // The appToken was cleared, so no Authorization header is added.
        assertEquals(emptyList<Any>(), shadowOf(shadowOf(manager).getRequest(1)).requestHeaders)
        assertEquals(activity.getString(R.string.download_start_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun incompleteOrUnknownDownloadIsRefused() {
        launch()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Neither call reaches DownloadManager. This one lacks fileName, and the next one's method
        // is not PRIVATE_DOWNLOAD.
        bridge.downloadFile("""{"url":"https://m.dillyhub.example/f.pdf","method":"PRIVATE_DOWNLOAD"}""")
        bridge.downloadFile("""{"url":"https://m.dillyhub.example/f.pdf","fileName":"f.pdf","method":"PUBLIC"}""")
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun updateAppOpensTheStoreAndFinishes() {
        launch()
        // Opens the AppLinks.StoreUpdate page and finishes the activity.
        bridge.updateApp(null)
        assertEquals("https://play.google.com/store/apps/details?id=com.mivoza.android.global", nextStarted()!!.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun finishEndsTheActivity() {
        launch()
        bridge.finish(null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun externalLinkOpensOutsideTheApp() {
        launch()
        // Without a url nothing is started, even after the looper runs.
        bridge.openExternalLink("{}")
        idle()
        assertNull(nextStarted())
        bridge.openExternalLink("""{"url":"https://news.example/story"}""")
        val opened = nextStarted()!!
        assertEquals("https://news.example/story", opened.dataString)
        // The intent carries CATEGORY_BROWSABLE, so only apps that accept browsable links can take
        // it.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun loadingOverlayIsShownForItsStepAndRemoved() {
        launch()
        // With a step, the progress bar shows and the scroll view stays invisible. Without a step,
        // the scroll view is visible.
        bridge.setLoading("""{"step":3}""")
        val loading = activity.findViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.INVISIBLE, loading.findViewById<View>(R.id.scrollView).visibility)
        bridge.removeLoading(null)
        // removeLoading leaves the overlay in place as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, loading.visibility)
        bridge.setLoading("{}")
        assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.scrollView).visibility)
    }

    @Test
    fun screenCaptureIsPreventedAndAllowedAgain() {
        launch()
        bridge.setPreventScreenCapture(null)
        // FLAG_SECURE on the window keeps its content out of screenshots and screen recordings.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        bridge.removePreventScreenCapture(null)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun textModalSendsTheChoiceBackById() {
        launch()
        // Because it is called off the main thread, the dialog appears only after idle runs what
        // was posted to the main looper.
        onBridgeThread { bridge.textModal("""{"id":3,"title":"T","contents":"C","okText":"Yes","cancelText":"No"}""") }
        idle()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("T C", "${shadowOf(dialog).title} ${shadowOf(dialog).message}")
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The id sent in comes back with the event, which lets the page match the answer to its
        // modal.
        assertTrue(lastJs!!.contains("textModalCallback({id: 3, event: 'onCancel'})"))

        bridge.textModal("""{"id":4,"title":"T","contents":"C","okText":"Yes"}""")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Without cancelText the negative button is hidden, leaving only OK.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(lastJs!!.contains("textModalCallback({id: 4, event: 'onOk'})"))
    }
}
