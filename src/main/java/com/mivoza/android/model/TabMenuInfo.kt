package com.mivoza.android.model

import com.google.gson.annotations.SerializedName as JsonName

/**
 * hasNew defaults to false; every other field may be null.
 */
data class TabMenuInfo (
    @JsonName("key")
    val key: String? = null,
    @JsonName("icon")
    val icon: String? = null,
    @JsonName("text")
    val text: String? = null,
    @JsonName("link")
    val link: String? = null,
    @JsonName("hasNew")
    val hasNew: Boolean = false
)
