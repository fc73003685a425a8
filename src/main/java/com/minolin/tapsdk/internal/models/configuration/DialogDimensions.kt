package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

/** Orca's updateWebViewDimensions message. */
@Serializable
data class DialogDimensions(val height: Float)
