/*
 * Runs SDK setup at app startup through a ContentProvider, whose onCreate the platform calls
 * before any Activity is created. It stores the application context, collects device info and
 * registers activity callbacks. Every data operation is a no-op that returns null or zero.
 */
package com.minolin.tapsdk.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.bridge.MinoLinSdk
import app.diagnostics.ActivityUtils
import app.params.ParameterStorage

/**
 * TapSdk internal ContentProvider usage
 * Initialize SDK before any Activity displays.
 */
class SdkProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val context = context
        Logger.d(TAG, "context: ${context} applicationContext: ${context?.applicationContext} (keyword:orcaUrl)")
        // The provider's context can be null; setup is then skipped, but invoked is still set to
        // true.
        context?.let {
            // The application context lives as long as the process, unlike an Activity context.
            MinoLinSdk.appContext = it.applicationContext
            ParameterStorage.collectDeviceInfo(it)
            ActivityUtils.registerCallbacks(it)
            Logger.v(TAG, "sdk received context -> SdkProvider.onCreate")
        }
        invoked = true
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object {
        private const val TAG = "SdkProvider"
        private var invoked = false
    }
}
