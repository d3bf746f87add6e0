/*
 * Immutable tab bar item read from JSON keys; its strings default to null and hasNew defaults to
 * false.
 */
package com.mivoza.android.model

import com.google.gson.annotations.SerializedName

data class TabMenuInfo (
    @SerializedName("key")
    val key: String? = null,
    @SerializedName("icon")
    val icon: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("link")
    val link: String? = null,
    @SerializedName("hasNew")
    val hasNew: Boolean = false
)
