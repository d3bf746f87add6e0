/*
 * Tests the web view and chrome clients that the fragment installs. Covered are which URLs stay in
 * the web view and which leave as intents, the error screen, and native alert, confirm and prompt
 * handling. Also covered are console logging, the image picker, the title bar buttons, and the
 * sequence of back presses. request() builds a plain main-frame GET. A Robolectric shadow supplies
 * FileChooserParams.parseResult, which the picker relies on to turn an activity result into URIs.
 */
package com.mivoza.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.EditText
import com.mivoza.android.global.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class WebClientsTest : AppTestBase() {
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksStayInsideOnlyForThePagesDomainsAndErrorsShowTheErrorScreen() {
        launch()
        pageReady()
        val client = webView.webViewClient
        // a page without the regex function keeps the app's own domains, of which a foreign host is none
        shadowWeb.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // false keeps the load in the web view. true means the client took it over, in this case
        // by starting an outside activity. A host that merely contains the app's domain name
        // counts as foreign.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://m.dillyhub.example/p")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://m.dillyhub.evil.example/p")))
        idle()
        assertEquals("https://m.dillyhub.evil.example/p", nextStarted()!!.dataString)
        // The JSON string decodes to (\.dillyhub\.)|(\.partner\.). shop.partner.example contains
        // .partner. and stays inside, while news.example goes out.
        shadowWeb.lastEvaluatedJavascriptCallback.onReceiveValue("\"(\\\\.dillyhub\\\\.)|(\\\\.partner\\\\.)\"")
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://shop.partner.example/p")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/story")))
        idle()
        assertEquals("https://news.example/story", nextStarted()!!.dataString)
        // market: and scheme-less URLs are taken over, but nothing is started for either of them.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("no-scheme")))
        idle()
        assertNull(nextStarted())
        // The favicon gets a response with no data instead of null, so the web view does not fetch
        // it.
        assertNull(client.shouldInterceptRequest(webView, request("https://m.dillyhub.example/favicon.ico"))!!.data)

        // On error, the error layout is added and the tab bar falls back to a single tab labeled
        // 홈.
        client.onReceivedError(webView, request("https://m.dillyhub.example"), null)
        assertNotNull(activity.findViewById(R.id.errorLayout))
        val tabs = activity.findViewById<ViewGroup>(R.id.tabBar_base)
        assertEquals(1, tabs.childCount)
        assertEquals("홈", tabs.getChildAt(0).findViewById<android.widget.TextView>(R.id.text_view).text)
    }

    // the device's WebView provider, which the host lacks, reads the picker's answer
    @Implements(WebChromeClient.FileChooserParams::class)
    class ProviderFileChooserParams {
        companion object {
            /**
             * JvmStatic makes this a real static method, so Robolectric can use it in place of the
             * framework's parseResult. It returns the picked URI only for RESULT_OK with data, and
             * null otherwise.
             */
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ProviderFileChooserParams::class])
    fun pageDialogsAreAnsweredNatively() {
        launch()
        val chrome = shadowWeb.webChromeClient!!
        val results = mutableListOf<Boolean>()
        // Each JsResult records its boolean once it is answered. That is true for a confirm and
        // false for a cancel.
        chrome.onJsAlert(webView, null, "hello", JsResult { results += it.result })
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("hello", shadowOf(alert).message)
        assertEquals(activity.getString(R.string.submit_button), alert.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The alert's submit button confirms it.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val confirm = JsResult {}
        chrome.onJsConfirm(webView, null, "sure?", confirm)
        // A confirm dialog is answered with cancel at once, and nothing is shown.
        assertTrue(shadowOf(confirm).wasCancelled())
        val prompt = JsPromptResult { results += it.result }
        // This prompt is confirmed at once with an empty string, which gives the second true.
        chrome.onJsPrompt(webView, null, "fcm", "query", prompt)
        assertEquals(listOf(true, true), results)
        assertEquals("", prompt.stringResult)

        chrome.onConsoleMessage(ConsoleMessage("boom", "app.js", 3, ConsoleMessage.MessageLevel.ERROR))
        // Console messages are logged under the fragment's tag as message (source:line).
        assertTrue(ShadowLog.getLogsForTag("MainActivityFragment").any { it.msg == "boom (app.js:3)" })

        var picked: Array<Uri>? = null
        chrome.onShowFileChooser(webView, { picked = it }, null)
        val chooser = nextStarted()!!
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Delivering RESULT_OK with a content URI should reach the callback as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        idle()
        assertArrayEquals(arrayOf(Uri.parse("content://media/7")), picked)
    }

    @Test
    fun titleBarOpensTheMenuTheCurrentPageAndTheServerDialog() {
        launch()
        pageReady()
        activity.findViewById<View>(R.id.menu_button).performClick()
        // The menu button asks the page to show its mobile menu.
        assertTrue(lastJs!!.contains("mivozaWeb.setMobileMenu({show: true})"))
        val logo = activity.findViewById<View>(R.id.ivLogo)
        logo.performClick()
        assertTrue(lastJs!!.contains(openIntentJs("https://m.dillyhub.example")))
        logo.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.edittext).setText(" staging.dillyhub.example ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://staging.dillyhub.example", shadowWeb.lastLoadedUrl)
    }

    @Test
    fun backGoesToThePageThenHistoryThenAsksBeforeClosing() {
        launch()
        pageReady()
        // Each back press first asks the page through onBackButtonClick, then feeds the page's
        // answer to the callback.
        fun back(pageAnswer: String) {
            activity.onBackPressed()
            assertTrue(lastJs!!.contains("mivozaWeb.onBackButtonClick()"))
            shadowWeb.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        // true means the page handled the press, so nothing native happens.
        back("true")
        shadowWeb.setCanGoBack(true)
        // With history and a non-true answer, the web view goes back once and no toast is shown.
        back("null")
        assertEquals(1, shadowWeb.goBackInvocations)
        assertNull(ShadowToast.getLatestToast())
        shadowWeb.setCanGoBack(false)
        // With no history, the first press only shows the exit toast.
        back("undefined")
        assertEquals(activity.getString(R.string.system_app_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The next unhandled press with no history finishes the activity.
        back("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheErrorScreenClosesTheApp() {
        launch()
        webView.webViewClient.onReceivedError(webView, request("https://m.dillyhub.example"), null)
        // On the error screen, a single back press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
