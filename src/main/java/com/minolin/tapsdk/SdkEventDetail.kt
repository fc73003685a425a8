package com.minolin.tapsdk

/** An event the SDK reports to orca through captureSdkEvent. */
data class SdkEventDetail(val message: String, val className: String)
