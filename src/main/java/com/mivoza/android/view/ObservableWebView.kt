/*
 * A plain WebView subclass that exposes the two-argument constructor used when a layout is
 * inflated.
 */
package com.mivoza.android.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
