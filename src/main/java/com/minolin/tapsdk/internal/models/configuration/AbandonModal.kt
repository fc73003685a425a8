/*
 * The abandon question's message and its two button titles, each null when absent from the JSON.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class AbandonModal(val message: String? = null, val actionTitle: String? = null, val dismissTitle: String? = null)
