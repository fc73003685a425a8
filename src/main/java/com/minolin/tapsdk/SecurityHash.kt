package com.minolin.tapsdk

import app.security.SecurityHashSerializer
import kotlinx.serialization.Serializable

/** A placement's signature for its wall URLs, from orca's onStoreSecurityHash. */
@Serializable(with = SecurityHashSerializer::class)
data class SecurityHash(val placementTag: String?, val secToken: String?, val secTimestamp: String?)
