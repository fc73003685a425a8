/*
 * Navigation bar settings decoded from JSON; show is an Int rather than a Boolean, and every field
 * defaults to null.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class NavigationBar(
    val show: Int? = null,
    val title: String? = null,
    val backgroundColor: String? = null,
    val abandonNavItem: AbandonNavItem? = null
)
