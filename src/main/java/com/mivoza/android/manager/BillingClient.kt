/*
 * Wraps the billing client's isReady check as a nullable receiver, so the check and the call it
 * guards fit in one ?. chain.
 */
package com.mivoza.android.manager

import com.android.billingclient.api.BillingClient

/**
 * Returns the receiver only when connected, so callers can chain ?. to skip work on an unready
 * client.
 */
internal fun BillingClient.takeIfReady(): BillingClient? {
  if (!this.isReady) {
    return null
  }
  
  return this
}
