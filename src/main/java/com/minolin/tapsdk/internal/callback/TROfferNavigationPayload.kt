package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.Serializable

/** The survey wall's onHandleOfferNavigation message. */
@Serializable
internal data class TROfferNavigationPayload(val offerUrl: String? = null)
