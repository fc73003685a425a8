/*
 * Exercises the quick-questions content dialog end to end against the test orca. It opens the
 * dialog either inside a host activity or through TRDialogActivity when no activity is given. It
 * then covers resizing to orca's height, lifecycle changes and rotation, the abandon question on
 * back, answered questions reaching the callback, recovery when a touch finds orca unhealthy, and
 * legal links opening in TRSimpleWebView.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import app.bridge.MinoLinSdk
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import com.minolin.tapsdk.models.QuickQuestionsDataPayload
import host.AppHost
import orca.Orca
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class DialogTest : SdkTest() {
    /**
     * The quick-questions page address, without its query string.
     */
    private val qqUrl = "https://surveys.example/qq/quick-questions"
    /**
     * A getter, so each use reads the current popup web view; the !! fails if there is none.
     */
    private val webView get() = MinoLinSdk.sdkInstance!!.popupWebView!!
    /**
     * Set only by openInActivity, so tests that read host must call it first.
     */
    private lateinit var host: ActivityController<Activity>

    /** Shows the interstitial in the host activity's in-activity dialog. */
    private fun openInActivity() {
        assertTrue(initialize())
        host = Robolectric.buildActivity(Activity::class.java).setup()
        // Passing the host activity as the last argument makes the SDK open the dialog inside it.
        MinoLin.showContentForPlacement("quick-questions", contentCallback, null, { errors.add(it) }, host.get())
        // Waits for both the shown callback and a loaded URL in the popup web view.
        assertTrue(AppHost.runUntil { shown.isNotEmpty() && MinoLinSdk.sdkInstance!!.popupWebView?.url != null })
    }

    @Test
    fun withAParentActivityTheDialogOpensInItAndResizesToOrcasHeight() {
        openInActivity()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The query string is dropped before the address is compared.
        assertEquals(qqUrl, webView.url!!.substringBefore('?'))
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        // Orca asks for a height of 300 dp, which becomes 300 × density pixels, truncated: 600 at
        // density 2.
        assertTrue(AppHost.runUntil { dialog.window!!.attributes.height == (300 * density).toInt() })
    }

    /** Shows the interstitial with no parent activity: the SDK starts TRDialogActivity. */
    private fun openDialogActivity(): ActivityController<Activity> {
        assertTrue(initialize())
        // No activity is passed, so the SDK has to start one itself.
        MinoLin.showContentForPlacement("quick-questions", contentCallback, null, { errors.add(it) })
        // Launches the activity the SDK started; the !! fails if it started none.
        val controller = AppHost.launchStartedActivity()!!
        assertTrue(AppHost.runUntil { MinoLinSdk.sdkInstance!!.popupWebView?.url != null })
        return controller
    }

    /** How many times the page at [url] loaded in the content web view, as orca is told of each. */
    private fun loadsOf(url: String) = calledInOrca("handleSurveyWallRedirect").count { it.string(0) == url }

    /** The user answers the abandon question with its dismiss button: "Stay". */
    private fun stay() {
        val question = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button carries the dismiss title.
        val dismiss = question.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Stay", dismiss.text)
        dismiss.performClick()
        assertTrue(AppHost.runUntil { !question.isShowing })
    }

    @Test
    fun withoutAParentActivityTRDialogActivityShowsIt() {
        val controller = openDialogActivity()
        val activity = controller.get()
        assertTrue(activity is TRDialogActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The app goes to the background and comes back before the dialog closes.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        val popup = webView
        // Orca's closeWebView must finish TRDialogActivity by itself.
        orcaSends("closeWebView", "")
        assertTrue(activity.isFinishing)
        controller.destroy()
        // The popup web view is destroyed only once the activity is destroyed.
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun rotatingKeepsTRDialogActivityAndItsAbandonQuestion() {
        val controller = openDialogActivity()
        click(webView, "$qqUrl/surveys/qq-7")
        // Exactly one load shows the clicked URL was loaded in place, not twice.
        assertEquals(1, loadsOf("$qqUrl/surveys/qq-7"))
        rotate(controller)
        // After rotation, a back key during a survey still raises the abandon question.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        stay()
        // Choosing to stay keeps TRDialogActivity open.
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun answeredQuickQuestionsReachTheCallbackAndBackClosesWhenDone() {
        val payloads = mutableListOf<QuickQuestionsDataPayload>()
        MinoLin.setQuickQuestionCallback { payloads.add(it) }
        openInActivity()
        // Waits until orca has been told the qq_data callback is available before answering.
        assertTrue(AppHost.runUntil { calledInOrca("setCallbackAvailable").any { it.string(0) == "qq_data" && it.args[1] == true } })
        click(webView, "$qqUrl/answer?q1=yes")
        assertTrue(AppHost.runUntil { payloads.isNotEmpty() })
        assertEquals("user-1", payloads.single().userIdentifier)
        // The answer is a JsonElement, so its text is a quoted JSON string.
        assertEquals("\"yes\"", payloads.single().questions.single().userAnswer.toString())
        val dialog = ShadowDialog.getLatestDialog()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Once the questions are done, back closes the dialog and the dismissed callback receives
        // the placement tag.
        assertTrue(AppHost.runUntil { dismissed == listOf("quick-questions") })
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backWhileASurveyRunsAsksToAbandon() {
        openInActivity()
        click(webView, "$qqUrl/surveys/qq-7")
        assertEquals(1, loadsOf("$qqUrl/surveys/qq-7"))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        stay()
        // Staying keeps both the dialog and the host activity open.
        assertTrue(dialog.isShowing)
        assertFalse(host.get().isFinishing)
    }

    @Test
    fun theDialogSurvivesARecreate() {
        openInActivity()
        val popup = webView
        host.recreate()
        assertTrue(AppHost.runUntil { ShadowDialog.getLatestDialog().isShowing })
        // The same popup web view instance is reused after the host is recreated.
        assertTrue(popup === MinoLinSdk.sdkInstance!!.popupWebView)
    }

    @Test
    fun aTouchOnAnUnhealthyOrcaRestartsItAndClosesTheDialog() {
        openInActivity()
        // After unloading orca, the touch's health check fails and DialogNonActivityTouchHandler
        // handles it.
        Orca.unload()
        val time = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A non-null page means orca was loaded again and the SDK is ready once more.
        assertTrue(AppHost.runUntil { Orca.page != null && MinoLin.isReady() })
        // Closing the dialog also finishes the host activity here.
        assertTrue(host.get().isFinishing)
    }

    @Test
    fun aLegalLinkOpensInTRSimpleWebView() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        openInActivity()
        click(webView, "https://www.survey-partner.example/legal/privacy")
        // The legal page is started from the host, the top activity, not loaded in the dialog.
        val started = shadowOf(host.get()).nextStartedActivity
        assertEquals(TRSimpleWebView::class.java.name, started.component!!.className)
        assertEquals("https://www.survey-partner.example/legal/privacy", started.dataString)
        val legal = Robolectric.buildActivity(TRSimpleWebView::class.java, started).setup().get()
        // The web view is the second child of the layout root inside the content frame.
        val page = (legal.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(1)
        assertEquals("https://www.survey-partner.example/legal/privacy", (page as android.webkit.WebView).url)
    }
}
