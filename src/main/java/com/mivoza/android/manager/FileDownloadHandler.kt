/*
 * Queues file downloads with the system DownloadManager, holds them back until storage write
 * permission is granted, and reports each finished download with a toast. requestDownload either
 * enqueues at once or stores the params in pendingParams and asks the delegate for permission.
 * Once permission is granted, flushPending drains that queue in order. Each enqueued download is
 * kept in activeDownloads under its id, so the completion receiver registered by setDelegate can
 * match the broadcast back to its params. If setDelegate has not been called, completions go
 * unreported.
 */
package com.mivoza.android.manager

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.mivoza.android.global.R
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.LinkedList
import java.util.Queue

object FileDownloadHandler {
    private val activeDownloads: MutableList<OngoingDownloadItem> = mutableListOf()
    private val pendingParams: Queue<FileDownloadParams> = LinkedList()
    /**
     * Held weakly so this singleton does not keep the delegate alive; once the delegate is
     * collected, permission prompts are skipped while params still queue.
     */
    private var delegate: WeakReference<DownloadDelegate>? = null

    private val downloadCompletionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id: Long = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
            // Only ids enqueued here are handled, and each is removed on its first completion, so
            // a repeated broadcast for the same id is ignored.
            val index = activeDownloads.indexOfFirst { it.downloadID == id }

            if (index == -1) return

            val item = activeDownloads[index]
            activeDownloads.removeAt(index)

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(id)
            val cursor = manager.query(query)

            // If the download's row no longer exists, no toast is shown.
            if (cursor.moveToFirst()) {
                val status: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL ->
                        Toast.makeText(context, context.getString(R.string.download_completed, item.params.title), Toast.LENGTH_SHORT).show()

                    DownloadManager.STATUS_FAILED -> {
                        val reason: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))

                        // Only these two failure reasons produce a message; any other failure ends
                        // without feedback.
                        when (reason) {
                            DownloadManager.ERROR_INSUFFICIENT_SPACE ->
                                Toast.makeText(context, R.string.download_error_insufficient_space, Toast.LENGTH_SHORT).show()

                            DownloadManager.ERROR_DEVICE_NOT_FOUND ->
                                Toast.makeText(context, R.string.download_error_no_external_storage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            cursor.close()
        }
    }

    /**
     * Builds a request that saves to the public Downloads folder under fileName and keeps its
     * notification visible after completion. The id returned by enqueue is recorded so the
     * completion receiver can find these params again.
     */
    private fun enqueueDownload(context: Context, params: FileDownloadParams) {
        val url: String = params.url
        val fileName: String = params.fileName
        val method: DownloadMethod = params.method
        val notifyStart: Boolean = params.notifyStart

        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
            .setTitle(fileName)
            .setDescription("Brightnest")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        when (method) {
            DownloadMethod.PRIVATE_DOWNLOAD -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val tokenKey = context.getString(R.string.app_token_key)
                val token = prefs.getString(tokenKey, null)

                // Without a stored token the request still goes out, just without an Authorization
                // header.
                if (token != null) {
                    // The token is URL-encoded before it goes into the header, so a '+' arrives as
                    // %2B and a '/' as %2F.
                    val encodedToken = URLEncoder.encode(token, "UTF-8")

                    request.addRequestHeader("Authorization", "Bearer $encodedToken")
                }
            }
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId: Long = downloadManager.enqueue(request)

        activeDownloads.add(OngoingDownloadItem(downloadId, params))
        if (notifyStart) Toast.makeText(context, R.string.download_start_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Discards queued requests, so a later flushPending will not start them.
     */
    fun clearPending() {
        pendingParams.clear()
    }

    @Synchronized
    fun requestDownload(context: Context, params: FileDownloadParams) {
        // Without write permission the params wait in pendingParams, and the caller must invoke
        // flushPending after the grant.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            pendingParams.add(params)
            delegate?.get()?.onPermissionRequired()
            return
        }

        enqueueDownload(context, params)
    }

    @Synchronized
    fun flushPending(context: Context) {
        // Drains the queue in first-in, first-out order; permission is not rechecked before each
        // enqueue.
        while (pendingParams.peek() != null) {
            val params: FileDownloadParams = pendingParams.poll()
            enqueueDownload(context, params)
        }
    }

    fun setDelegate(context: Context, delegate: DownloadDelegate) {
        // Registered on the application context so the receiver is tied to the application context
        // rather than the caller's.
        this.delegate = WeakReference(delegate)
        context.applicationContext.registerReceiver(downloadCompletionReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }
}
