/*
 * Calls the controller's onDestroy with its current activity, doing nothing when none exists.
 */
package orchestrator

internal class ActivityCallback(private val controller: DialogNonActivity) {

    fun run() {
        val activity = controller.currentActivity()
        if (activity != null) {
            controller.onDestroy(activity)
        }
    }
}
