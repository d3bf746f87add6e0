/*
 * Pairs a download ID with its FileDownloadParams.
 */
package com.mivoza.android.manager

internal data class OngoingDownloadItem(
  val downloadID: Long,
  val params: FileDownloadParams
)
