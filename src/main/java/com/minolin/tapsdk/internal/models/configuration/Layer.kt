/*
 * Web view layer styling: only an optional corner radius, null when absent.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class Layer(val cornerRadius: Float? = null)
