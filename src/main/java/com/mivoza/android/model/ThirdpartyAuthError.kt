/*
 * Pairs a nullable error code with a nullable message, with no defaults.
 */
package com.mivoza.android.model

data class ThirdpartyAuthError(
    val code: Int?,
    val message: String?
)
