/*
 * Opens the survey wall through the SDK and drives it like a user: the toolbar's close, rotate and
 * reload buttons, back presses during a survey, rotation, survey completion with rewards, the
 * in-progress notification and opening a survey directly. The wall page runs in the SDK's fallback
 * WebView, and clicks there go through SdkTest.click, which idles the main looper so the SDK's
 * handling has run before the next assertion.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toolbar
import app.bridge.MinoLinSdk
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRReward
import host.AppHost
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

class WallTest : SdkTest() {
    /**
     * Checks compare only the part before "?", since the SDK adds query parameters to the loaded
     * URL.
     */
    private val wallUrl = "https://surveys.example/wall/survey-wall"
    private val webView get() = MinoLinSdk.sdkInstance!!.fallbackWebView!!

    private val showWall: () -> Unit = { MinoLin.showContentForPlacement("survey-wall", contentCallback, null, { errors.add(it) }) }

    /**
     * Casts the started activity, so a test fails here if the wall does not open as
     * TRWebViewActivity.
     */
    private fun openWall(show: () -> Unit = showWall) = openWallController(show).get() as TRWebViewActivity

    private fun openWallController(show: () -> Unit = showWall): ActivityController<Activity> {
        // Initializes only when needed, so a test that initialized with its own callbacks keeps
        // them.
        if (!MinoLin.isReady()) assertTrue(initialize())
        show()
        val wall = AppHost.launchStartedActivity()!!
        // Waits until the content callback has seen the wall and the WebView has a URL, so the
        // page is loaded before the test acts.
        assertTrue(AppHost.runUntil { shown == listOf("survey-wall") && MinoLinSdk.sdkInstance!!.fallbackWebView?.url != null })
        return wall
    }

    /**
     * The toolbar is the first child of the WebView's parent.
     */
    private fun toolbar() = (webView.parent as ViewGroup).getChildAt(0) as Toolbar

    @Test
    fun wallOpensWithItsToolbarAndClosesWhenDone() {
        val wall = openWall()
        assertEquals(wallUrl, webView.url!!.substringBefore('?'))
        val toolbar = toolbar()
        assertEquals("Earn coins", toolbar.title)
        // The wall opens in portrait, and the rotate button switches it to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wall.requestedOrientation)
        wall.findViewById<ImageButton>(R.id.tr_rotate_button_id)!!.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wall.requestedOrientation)
        // The close button is the ImageButton showing the toolbar's navigation icon.
        val close = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is ImageButton && it.drawable == toolbar.navigationIcon }
        close.performClick()
        assertTrue(AppHost.runUntil { wall.isFinishing && dismissed == listOf("survey-wall") })
        assertEquals(emptyList<Any>(), errors)
    }

    @Test
    fun reloadSignsTheWallUrl() {
        val wall = openWall()
        (0 until toolbar().childCount).map { toolbar().getChildAt(it) }
            .filterIsInstance<ImageButton>().first { it.id != R.id.tr_rotate_button_id && it.drawable != toolbar().navigationIcon }
            .performClick()
        val signed = android.net.Uri.parse(webView.url)
        assertEquals(wallUrl, webView.url!!.substringBefore('?'))
        // After reload the URL carries a 64-character sec_token and a non-empty sec_timestamp.
        assertTrue(signed.getQueryParameter("sec_token")!!.length == 64)
        assertTrue(signed.getQueryParameter("sec_timestamp")!!.isNotEmpty())
    }

    @Test
    fun backWhileASurveyRunsAsksToAbandon() {
        val wall = openWall()
        // Following a survey link puts the wall mid-survey, so back asks first; confirming returns
        // to the wall URL, and a second back closes the wall.
        click(webView, "$wallUrl/surveys/s-101")
        wall.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Leave survey?", shadowOf(dialog).title)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.runUntil { webView.url == wallUrl })
        wall.onBackPressed()
        assertTrue(wall.isFinishing)
    }

    @Test
    fun rotatingDuringASurveyKeepsTheWallAndItsAbandonQuestion() {
        val controller = openWallController()
        click(webView, "$wallUrl/surveys/s-101")
        // Rotation keeps both the wall and its mid-survey state.
        rotate(controller)
        controller.get().onBackPressed()
        assertEquals("Leave survey?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun completedSurveysGiveRewardsToTheCurrentCallbackAndRefreshSurveys() {
        val rewards = mutableListOf<TRReward>()
        val laterRewards = mutableListOf<TRReward>()
        val refreshed = mutableListOf<String>()
        assertTrue(initialize(rewardCallback = { rewards.addAll(it) }))
        // Waits until orca knows a reward callback exists before a survey is completed.
        assertTrue(AppHost.runUntil { Orca.callbacksAvailable["reward"] == true })
        openWall()
        MinoLin.setSurveysRefreshedListener { refreshed.add(it) }
        assertTrue(AppHost.runUntil { MinoLinSdk.sdkInstance!!.jsInterface!!.surveysRefreshedListener != null })
        click(webView, "$wallUrl/surveys/s-102/complete")
        assertTrue(AppHost.runUntil { rewards.isNotEmpty() && refreshed.isNotEmpty() })
        assertEquals(listOf(TRReward(45, "coins")), rewards)
        assertEquals(listOf("survey-wall"), refreshed)
        // A null callback tells orca none is available; the reward after a new callback is set
        // goes only to it, so the first list keeps its single reward.
        MinoLin.setRewardCallback(null)
        assertTrue(AppHost.runUntil { Orca.callbacksAvailable["reward"] == false })
        MinoLin.setRewardCallback { laterRewards.addAll(it) }
        assertTrue(AppHost.runUntil { Orca.callbacksAvailable["reward"] == true })
        click(webView, "$wallUrl/surveys/s-101/complete")
        assertTrue(AppHost.runUntil { laterRewards == listOf(TRReward(120, "coins")) })
        assertEquals(1, rewards.size)
    }

    @Test
    fun theActiveSurveyNotificationFollowsItsToggle() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val controller = openWallController()
        click(webView, "$wallUrl/surveys/s-101")
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // With the toggle off, pausing mid-survey posts nothing.
        controller.pause()
        assertEquals(0, notifications.size())
        controller.resume()
        orcaSends("onSetSdkToggles", """[{"name": "active_survey_notification", "is_enabled": true}]""")
        controller.pause()
        // With the toggle on, pausing posts the in-progress notification, and resuming removes it.
        assertEquals("Survey In-progress..", shadowOf(notifications.getNotification(3187027)).contentTitle)
        controller.resume()
        assertEquals(0, notifications.size())
    }

    @Test
    fun showSurveyOpensThatSurveyBackAsksToAbandonAndAnUnknownPlacementIsAnError() {
        // showSurveyForPlacement opens the wall straight at the survey's URL, so back already asks
        // to abandon.
        val wall = openWall { MinoLin.showSurveyForPlacement("survey-wall", "s-101", contentListener = contentCallback) { errors.add(it) } }
        assertEquals("$wallUrl/surveys/s-101", webView.url!!.substringBefore('?'))
        assertTrue(AppHost.runUntil { calledInOrca("handleSurveyWallRedirect").isNotEmpty() })
        wall.onBackPressed()
        assertEquals("Leave survey?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // An unknown tag reports 2000 and opens nothing.
        MinoLin.showSurveyForPlacement("no-such-tag", "s-101") { errors.add(it) }
        assertTrue(AppHost.runUntil { errors.isNotEmpty() })
        assertEquals(listOf(2000), errors.map { it.code })
    }
}
