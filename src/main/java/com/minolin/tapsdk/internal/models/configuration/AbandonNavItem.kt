/*
 * A navigation item's title paired with an optional abandon question.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class AbandonNavItem(val title: String? = null, val abandonModal: AbandonModal? = null)
