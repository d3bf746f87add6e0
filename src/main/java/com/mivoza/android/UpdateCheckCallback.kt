/*
 * Receives the config that AppConfig.request delivers, which may be null, and decides whether
 * loading may go on. A forced update shows a dialog that cannot be cancelled, opens the store and
 * finishes the activity. Otherwise webEntrypoint, when present, becomes the fragment's currentUrl
 * before onDone starts the load.
 */
package com.mivoza.android

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.webbridge.AppLinks
import com.mivoza.android.common.api.AppConfig
import com.mivoza.android.global.R

internal class UpdateCheckCallback(
    private val onDone: () -> Unit,
    private val fragment: MainActivityFragment
) : (AppConfig?) -> Unit {
    fun onConfigLoaded(config: AppConfig?) {
        var passed = true
        config?.data?.update?.let { updateInfo ->
            // a forced update blocks the app until the store is opened
            if ("Y" == updateInfo.forcedYN && updateInfo.maxVersionCode >= 26) {
                AlertDialog.Builder(fragment.activity)
                    .setTitle(R.string.forced_update_popup_title)
                    .setMessage(R.string.forced_update_popup_message)
                    .setPositiveButton(R.string.forced_update_popup_confirm_button_title) { _, _ ->
                        try {
                            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.storeLink)))
                        } catch (exception: ActivityNotFoundException) {
                            // fall back to the store page of the app
                            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppLinks.StoreUpdate.get())))
                        }
                        fragment.activity?.finish()
                    }
                    .setCancelable(false)
                    .show()
                passed = false
            }
        }
        // With a null config, onDone still runs and loads whatever currentUrl already holds.
        if (passed) {
            config?.data?.let {data ->
                data.webEntrypoint?.let {
                    fragment.setCurrentUrl(it)
                }
            }
            onDone()
        }
    }
    /**
     * Invoking the callback just forwards the config to onConfigLoaded.
     */
    override fun invoke(config: AppConfig?) {
        onConfigLoaded(config)
    }
}
