/*
 * Wraps android.util.Log for debug and verbose lines; LogSettings.logLevel is read on every call,
 * so a change of level applies to the next line.
 */
package com.minolin.tapsdk.internal

import android.util.Log
import app.diagnostics.LogSettings
import app.state.LogLevel

/**
 * Local logging, on only at DEBUG level.
 */
internal object Logger {
    fun d(tag: String, message: String) {
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.d(tag, message)
    }

    fun v(tag: String, message: String) {
        if (LogSettings.logLevel == LogLevel.DEBUG) Log.v(tag, message)
    }
}
