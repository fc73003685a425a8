package com.minolin.tapsdk.internal.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.bridge.MinoLinSdk

class InternalService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        // Return null as this is a started service, not bound service
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "command" extra picks the branch. A missing intent or extra skips every branch.
        val placementId = intent?.getStringExtra("command")

        if (intent != null && placementId != null) {
            // An unrecognised command matches no branch and falls through to the default return.
            when (placementId) {
                "send_test_notification" -> {
                    val hashedUserIdentifier = MinoLinSdk.userIdentifier
                    val placement =
                        intent?.getStringExtra("placement") ?: ""
                    // Defaults to 5 seconds when the extra is absent; the elvis also covers a null
                    // intent.
                    val seconds = intent?.getIntExtra("seconds", 5) ?: 5
                    val notificationCommand = intent?.getStringExtra("notification_command")
                    val surveyId = intent?.getStringExtra("survey_id")
                }
                "force_notification_image" -> {
                    val hashedUserIdentifier = MinoLinSdk.userIdentifier
                    val doForce =
                        intent?.getBooleanExtra("doForce", false) ?: false
                }
                "kill_orca" -> {
                    val hashedUserIdentifier = MinoLinSdk.userIdentifier
                    val seconds = intent?.getIntExtra("seconds", 5) ?: 5
                    val doSetWebViewToNull =
                        intent?.getBooleanExtra("doSetWebViewToNull", false) ?: false
                    val doCrashWebView =
                        intent?.getBooleanExtra("doCrashWebView", false) ?: false
                }
            }
        }
        // Start mode comes from Service's default, so restart behaviour after a kill follows the
        // platform.
        return super.onStartCommand(intent, flags, startId)
    }
}
