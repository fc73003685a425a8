package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

/**
 * How orca asks the content to be presented (presentContentWithConfiguration).
 */
@Serializable
data class TRConfiguration(
    val webview: WebViewConfiguration? = null,
    val navigationBar: NavigationBar? = null,
    val view: ViewConfiguration? = null
)
