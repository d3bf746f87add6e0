/*
 * Saves every new push token that the messaging library delivers into the default shared
 * preferences, under a key from string resources.
 */
package com.mivoza.android.push

import android.content.Context
import android.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.mivoza.android.global.R

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        saveToken(this, token)
    }

    companion object {
        /**
         * This lives in the companion, so code without a service instance can also store a token.
         * A newer token replaces the older one under the same key, and apply() writes in the
         * background.
         */
        fun saveToken(context: Context, token: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.fcm_token_key), token)
                .apply()
        }
    }
}
