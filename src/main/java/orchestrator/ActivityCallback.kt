package orchestrator

/**
 * Forwards to onActivityDestroyed for the controller's current activity, and does nothing when
 * there is none.
 */
class ActivityCallback(private val controller: DialogNonActivity) {

    fun run() {
        val activity = controller.activity
        if (activity != null) {
            controller.onActivityDestroyed(activity)
        }
    }
}
