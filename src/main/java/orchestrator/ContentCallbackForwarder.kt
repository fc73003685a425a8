/*
 * Forwards content shown and dismissed events to the orchestrator's contentCallback, reading it on
 * each call so a null or replaced callback is handled.
 */
package orchestrator

import com.minolin.tapsdk.callback.TRContentCallback

internal class ContentCallbackForwarder(private val orchestrator: SdkOrchestrator) :
    TRContentCallback {

    override fun onMinoLinContentShown(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentShown(placementTag)
    }

    override fun onMinoLinContentDismissed(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentDismissed(placementTag)
    }
}
