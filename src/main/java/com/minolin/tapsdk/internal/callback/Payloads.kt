package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.Logger
import kotlinx.serialization.Serializable

/** Orca's onSetSecurityUrlPaths message: {"urlPaths": ["AAAAAAAAAAA", …]}. */
@Serializable
internal data class SecurityUrlPathsPayload(val urlPaths: Array<String>? = null)

/** The survey wall's onHandleOfferNavigation message. */
@Serializable
internal data class TROfferNavigationPayload(val offerUrl: String? = null)

internal fun String.logDebug() = Logger.d("[TR] TRJSInterface", this)
