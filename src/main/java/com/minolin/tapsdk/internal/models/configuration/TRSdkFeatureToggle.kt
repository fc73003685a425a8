/*
 * A named feature flag; both fields are required in the JSON, and isEnabled can be changed after
 * decoding.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSdkFeatureToggle(val name: String, @SerialName("is_enabled") var isEnabled: Boolean)
