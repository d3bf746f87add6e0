/*
 * Checks what happens as MainActivity starts. This covers the entrypoint the web view loads, a
 * forced-update dialog that blocks loading, UpdateCheckCallback leaving newer builds alone, and
 * the reload after recreation. It also covers handing a notification payload to the page once it
 * is ready.
 */
package com.mivoza.android

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.google.gson.Gson
import com.mivoza.android.common.api.AppConfig
import com.mivoza.android.global.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartupTest : AppTestBase() {
    @Test
    fun startLoadsTheConfiguredEntrypoint() {
        launch()
        println("web view loaded: ${shadowWeb.lastLoadedUrl}")
        assertEquals("https://m.dillyhub.example", shadowWeb.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_titlebar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tabBar).visibility)
        // The splash is still shown, because the page has not reported ready.
        assertNotNull(activity.findViewById(R.id.splash))
    }

    @Test
    fun forcedUpdateBlocksUntilTheStoreIsOpened() {
        val settings = ConfigApi.settings
        // Rewriting the server's settings forces an update with maxVersionCode 27, which is above
        // this build's 26. AppTestBase restores the file before the next test.
        settings.writeText(settings.readText().replace("forcedYN=N", "forcedYN=Y").replace("maxVersionCode=26", "maxVersionCode=27"))
        // No page loads while the dialog blocks, so launch does not wait for one.
        launch(awaitPage = false)
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.forced_update_popup_title), shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.mivoza.android.global", nextStarted()!!.dataString)
        assertTrue(activity.isFinishing)
        // The web view never loaded anything.
        assertNull(shadowWeb.lastLoadedUrl)
    }

    @Test
    fun forcedUpdateSparesVersionsAboveItsMaximum() {
        launch()
        var done = false
        val config = Gson().fromJson(
            """{"code":200,"data":{"logLevel":"info","webEntrypoint":"https://m.dillyhub.example/v2",
            "update":{"newVersion":"1.9","maxVersionCode":25,"storeLink":"https://store.example","forcedYN":"Y"}}}""",
            AppConfig::class.java
        )
        // maxVersionCode 25 is below this build's 26. So even with forcedYN set to Y, the callback
        // only calls its completion and shows no dialog.
        UpdateCheckCallback({ done = true }, fragment).invoke(config)
        assertTrue(done)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun recreatedActivityRestoresTheSavedPage() {
        launch()
        controller.recreate()
        // After recreation the same entrypoint is loaded again, with restoreApp=1 added as its
        // query.
        assertEquals("https://m.dillyhub.example?restoreApp=1", shadowWeb.lastLoadedUrl)
    }

    @Test
    fun notificationPayloadIsOpenedByThePage() {
        val payload = """{"link":"https://m.dillyhub.example/notice/1"}"""
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_PAYLOAD, payload))
        pageReady()
        // The payload reaches the page as a JSON object under object, not as a quoted link.
        assertTrue(lastJs!!.contains("mivozaWeb.openIntent({object: $payload})"))
    }
}
