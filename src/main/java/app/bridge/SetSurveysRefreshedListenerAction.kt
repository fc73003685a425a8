/*
 * Sets or clears the surveys-refreshed listener; does nothing when there is no SDK instance or no
 * JS interface.
 */
package app.bridge

import com.minolin.tapsdk.callback.TRSurveysRefreshedListener

internal class SetSurveysRefreshedListenerAction(
    private val surveysRefreshedListener: TRSurveysRefreshedListener?
) : () -> Unit {

    override fun invoke() {
        MinoLinSdk.sdkInstance?.jsInterface?.surveysRefreshedListener = surveysRefreshedListener
    }
}
