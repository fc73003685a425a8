/*
 * Logs the receiver string at debug level under the JS interface tag, through Logger.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.Logger

internal fun String.logDebug() = Logger.d("[TR] TRJSInterface", this)
