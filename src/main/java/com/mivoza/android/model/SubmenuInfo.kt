/*
 * Immutable submenu entry whose key, link and text are all nullable and default to null.
 */
package com.mivoza.android.model

import com.google.gson.annotations.SerializedName

data class SubmenuInfo(
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("link")
    val link: String? = null,
    @SerializedName("text")
    val text: String? = null,
)
