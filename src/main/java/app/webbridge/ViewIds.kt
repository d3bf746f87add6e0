package app.webbridge

import com.mivoza.android.global.R

object ViewIds {
    val webview = R.id.webview
    val fragment = R.id.fragment
}
