/*
 * Callback the download handler uses to ask for storage write permission.
 */
package com.mivoza.android.manager

interface DownloadDelegate {
    fun onPermissionRequired()
}
