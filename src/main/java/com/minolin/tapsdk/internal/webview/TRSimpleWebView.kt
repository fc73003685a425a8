/*
 * Shows the URL from the launching Intent's data in a WebView with JavaScript and DOM storage
 * enabled. The views are built in code as a vertical LinearLayout, with a toolbar above the page.
 * The toolbar's only control is a back icon that closes the activity.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.core.content.ContextCompat
import com.minolin.tapresearchkotlinsdk.R
import orchestrator.SimpleWebViewClient

class TRSimpleWebView: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = Toolbar(this)
        setupToolbar(toolbar)

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // SimpleWebViewClient handles the page's navigation in place of the default client.
            webViewClient = SimpleWebViewClient()
            loadUrl("${intent.data}")
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
            // The toolbar is added first, so it sits above the page in the vertical layout.
            addView(toolbar)
            addView(webView)
        }

        setContentView(layout)
    }

    fun setupToolbar( toolbar: Toolbar){
        // The title is cleared so the bar shows only the back icon.
        toolbar.title = ""
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
        toolbar.setNavigationOnClickListener { finish() }
    }

}
