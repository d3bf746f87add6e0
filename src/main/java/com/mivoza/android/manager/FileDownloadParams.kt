/*
 * Describes one download: the source url, the saved file name, the auth method and whether to
 * toast on start.
 */
package com.mivoza.android.manager

data class FileDownloadParams(
        val url: String,
        val fileName: String,
        val method: DownloadMethod,
        val notifyStart: Boolean = true
) {
    /**
     * Shown in the completion toast and identical to fileName.
     */
    val title: String
        get() = fileName
}
