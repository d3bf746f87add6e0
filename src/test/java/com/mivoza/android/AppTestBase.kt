/*
 * Provides a shared Robolectric harness for the tests. Before each test it clears the fragment's
 * static splash flag and makes sure a local config server is listening on the port named in
 * cfg_api_host. launch() then builds MainActivity through its whole lifecycle and, by default,
 * waits until the web view has loaded a URL. The getters always go through the current controller
 * to reach the activity, the fragment, the web view and the object the page calls as nativeBridge.
 * The remaining helpers advance the main looper, poll for conditions, and play the page's part.
 */
package com.mivoza.android

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.webbridge.WebBridge
import com.mivoza.android.global.R
import java.io.File
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

// Starts MainActivity as the device would, with the app-config stand-in of stubs/ serving over https.
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Assigned by launch(). Any getter below throws until a test has called it.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment) as MainActivityFragment
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val shadowWeb: ShadowWebView get() = shadowOf(webView)
    /**
     * The object registered with the web view under the name nativeBridge. Tests call the same
     * methods on it that the page does.
     */
    val bridge get() = shadowWeb.getJavascriptInterface("nativeBridge") as WebBridge
    val lastJs: String? get() = shadowWeb.lastEvaluatedJavascript

    @Before
    fun freshProcess() {
        // each test is a new process: the splash has not been dismissed yet
        MainActivityFragment::class.java.getDeclaredField("splashDismissed").apply { isAccessible = true }.setBoolean(null, false)
        // cfg_api_host must have the form host:port, because only the text after the first colon
        // is parsed. For example, localhost:8443 gives port 8443.
        ConfigApi.ensureRunning(RuntimeEnvironment.getApplication().getString(R.string.cfg_api_host).substringAfter(':').toInt())
    }

    fun launch(intent: Intent? = null, awaitPage: Boolean = true): MainActivity {
        // setup() runs create, start, postCreate, resume and visible, so the fragment and web view
        // exist by the time it returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Pass awaitPage = false for starts that never load a page. Otherwise the wait throws once
        // await runs out.
        if (awaitPage) await { shadowWeb.lastLoadedUrl != null }
        return activity
    }

    // the page finished loading and told the app it is initialized
    fun pageReady() {
        // Invokes the page-finished callback and then the initialized call by hand, in that order,
        // as a loaded page would.
        webView.webViewClient.onPageFinished(webView, shadowWeb.lastLoadedUrl)
        bridge.onInitialized(null)
    }

    // the web view calls the page's bridge on a thread of its own
    fun onBridgeThread(call: () -> Unit) = Thread(call).run { start(); join() }

    /**
     * Moves the paused main looper forward by the given time and runs whatever has come due. With
     * 0 it runs only tasks that are already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Polls up to 400 times. Each round advances the looper 25 ms and sleeps 25 ms of real time,
     * so a condition gets about 10 s before the AssertionError.
     */
    fun await(condition: () -> Boolean) {
        repeat(400) {
            idle(25)
            if (condition()) return
            // The real sleep gives background threads, such as a config request, time to make
            // progress between looper steps.
            Thread.sleep(25)
        }
        throw AssertionError("condition not met in time")
    }

    /**
     * Puts the link into the openIntent call as a JSON string literal, so assertions can look for
     * that exact text inside the evaluated script.
     */
    fun openIntentJs(link: String) = "mivozaWeb.openIntent({link: ${JSONObject.quote(link)}})"

    /**
     * Each call removes the intent it returns from the shadow's queue. Repeated calls therefore
     * return later intents, and null once the queue is empty.
     */
    fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Runs the config server as a separate JVM process. It is started once and reused by every
     * test in the run.
     */
    object ConfigApi {
        val settings = File("target/config-api-settings.properties")
        val defaults = File(System.getProperty("config.server"), "settings.properties")

        fun ensureRunning(port: Int) {
            // The settings file is reset from the defaults before every test, even when the server
            // is already running. This keeps a test that edits settings from affecting the next
            // one.
            defaults.copyTo(settings, overwrite = true)
            // A server that is already listening is reused rather than started again.
            if (listening(port)) return
            // Runs the server's single Java source file with this JDK's java binary. It passes the
            // port, the keystore path and its password, and the settings path, and all output goes
            // to a log file.
            val server = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path,
                File(defaults.parentFile, "ConfigApiServer.java").path, "$port",
                System.getProperty("config.keystore"), "changeit", settings.absolutePath
            ).redirectErrorStream(true).redirectOutput(File("target/config-api.log")).start()
            // Kills the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            // Waits up to 600 × 50 ms, about 30 s, for the port to accept a connection.
            repeat(600) { if (listening(port)) return else Thread.sleep(50) }
            throw AssertionError("config API did not start")
        }

        /**
         * Any failure to connect counts as not listening, whether the connection is refused or
         * something else goes wrong.
         */
        private fun listening(port: Int) = try {
            Socket("127.0.0.1", port).close(); true
        } catch (e: Exception) {
            false
        }
    }
}
