/*
 * Receives a quick-questions payload; as a fun interface it accepts a lambda, as
 * setQuickQuestionCallback does.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.QuickQuestionsDataPayload

fun interface TRQQDataCallback {
    fun onQuickQuestionDataReceived(payload: QuickQuestionsDataPayload)
}
