package com.mivoza.android.model

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Every field may be null, including link and text.
 */
data class SubmenuInfo(
    @JsonName("key")
    val key: String? = null,
    @JsonName("link")
    val link: String? = null,
    @JsonName("text")
    val text: String? = null,
)
