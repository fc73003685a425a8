package com.minolin.tapsdk.models

/** QQPayload's name for the same question. */
typealias Question = QuickQuestionsDataPayloadQuestion
