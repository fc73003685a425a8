package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * An error reported by the SDK or by orca, e.g. {"code": 2000, "message": "Invalid placement tag"}.
 */
@Serializable
data class TRError(val code: Int, val message: String? = null)
