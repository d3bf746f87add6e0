/*
 * Fetches the app's remote configuration from a JSON endpoint on a background thread and hands the
 * parsed result to a callback on the main thread. Gson fills code, data and error by matching
 * field names, so the nested data classes must mirror the response keys. The private setters leave
 * parsing as the only way these fields get values.
 */
package com.mivoza.android.common.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mivoza.android.global.R
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

class AppConfig {
    var code: Int = 0
        private set
    var data: Data? = null
        private set
    var error: Error? = null
        private set

    data class Data(
        val logLevel: String,
        val webEntrypoint: String,
        val update: UpdateInfo
    )

    data class Error(
        val message: String
    )

    data class UpdateInfo(
        val newVersion: String,
        val maxVersionCode: Int,
        val storeLink: String,
        val forcedYN: String
    )

    companion object {
        fun request(context: Context, completion: (AppConfig?) -> Unit) {
            val host = context.applicationContext.getString(R.string.cfg_api_host)
            val version = "2.0.3"
            val versionCode = 26
            val env = "production"

            val url = URL("https://$host/v1/appConfig?platform=android&version=$version&versionCode=$versionCode&env=$env")

            // Any failure to connect, read or parse becomes a null result, so callers cannot tell
            // a network error from malformed JSON.
            Thread {
                val result = try {
                    val connection = url.openConnection()
                    // Both timeouts are in milliseconds: up to 3.5 s to connect and 1.5 s of
                    // silence while reading before the request falls through to null.
                    connection.connectTimeout = 3500
                    connection.readTimeout = 1500
                    connection.connect()

                    BufferedReader(
                        InputStreamReader(connection.getInputStream(), "UTF-8")
                    ).use { json -> Gson().fromJson(json, AppConfig::class.java) }
                } catch (e: Exception) {
                    null
                }

                // Posting to the main looper lets the completion touch the UI; it runs exactly
                // once per request, with either the parsed config or null.
                Handler(Looper.getMainLooper()).post { completion(result) }
            }.start()
        }
    }
}
