package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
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

@Serializable
data class WebViewConfiguration(val frame: Frame? = null, val scrolling: Int? = null, val layer: Layer? = null)

@Serializable
data class Layer(val cornerRadius: Float? = null)

@Serializable
data class NavigationBar(
    val show: Int? = null,
    val title: String? = null,
    val backgroundColor: String? = null,
    val abandonNavItem: AbandonNavItem? = null
)

@Serializable
data class AbandonNavItem(val title: String? = null, val abandonModal: AbandonModal? = null)

@Serializable
data class AbandonModal(val message: String? = null, val actionTitle: String? = null, val dismissTitle: String? = null)

@Serializable
data class ViewConfiguration(val alpha: Float? = null, val allowsTouchPassthrough: Int? = null)

/** Position and size in dp. */
@Serializable
data class Frame(var x: Float? = null, var y: Float? = null, var width: Float? = null, var height: Float? = null)

/** Orca's updateWebViewDimensions message. */
@Serializable
data class DialogDimensions(val height: Float)

@Serializable
data class TRSdkFeatureToggle(val name: String, @SerialName("is_enabled") var isEnabled: Boolean)
