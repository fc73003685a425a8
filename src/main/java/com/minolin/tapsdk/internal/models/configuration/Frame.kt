package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

/** Position and size in dp. */
@Serializable
data class Frame(var x: Float? = null, var y: Float? = null, var width: Float? = null, var height: Float? = null)
