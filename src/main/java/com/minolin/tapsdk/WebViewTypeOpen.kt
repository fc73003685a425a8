/*
 * Each constant's parameterValue is its name in lowercase, so SURVEY_WALL gives survey_wall.
 */
package com.minolin.tapsdk

/** Which of the SDK's web views is open; parameterValue is what remote events carry. */
enum class WebViewTypeOpen(val parameterValue: String) {
    NONE("none"),
    INTERSTITIAL("interstitial"),
    SURVEY_WALL("survey_wall")
}
