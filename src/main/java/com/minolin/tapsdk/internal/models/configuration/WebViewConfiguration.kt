/*
 * The web view's frame, a scrolling flag given as an Int, and its layer, all optional.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class WebViewConfiguration(val frame: Frame? = null, val scrolling: Int? = null, val layer: Layer? = null)
