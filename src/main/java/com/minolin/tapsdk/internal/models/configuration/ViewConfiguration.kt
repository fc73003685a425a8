/*
 * View alpha and a touch passthrough flag given as an Int, both optional.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class ViewConfiguration(val alpha: Float? = null, val allowsTouchPassthrough: Int? = null)
