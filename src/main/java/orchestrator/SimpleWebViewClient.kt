package orchestrator

import android.webkit.WebViewClient

/**
 * Keeps the legal pages' links inside TRSimpleWebView's web view.
 */
class SimpleWebViewClient : WebViewClient()
