package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.Serializable

/** Orca's onSetSecurityUrlPaths message: {"urlPaths": ["AAAAAAAAAAA", …]}. */
@Serializable
internal data class SecurityUrlPathsPayload(val urlPaths: Array<String>? = null)
