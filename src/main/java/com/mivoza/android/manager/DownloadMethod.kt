/*
 * Selects how a download authenticates; PRIVATE_DOWNLOAD attaches the stored bearer token.
 */
package com.mivoza.android.manager

enum class DownloadMethod(private val methodName: String) {
    PRIVATE_DOWNLOAD("PRIVATE_DOWNLOAD");
}
