package com.minolin.tapsdk

/** Optional settings of MinoLin.initialize. */
data class TapInitOptions(
    val userAttributes: HashMap<String, Any>? = null,
    val clearPreviousAttributes: Boolean? = false
)
