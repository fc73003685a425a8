package app.params

/**
 * Invokes callback with API token and user identifier.
 * Used to deliver stored parameters to a callback.
 */
class StringCallbackJob(
    private val callback: (String, String) -> Unit,
    private val apiToken: String,
    private val userIdentifier: String
) {
    /**
     * Triggers callback execution with stored credentials.
     */
    fun run() {
        // The token is passed first and the user identifier second, matching the callback's
        // parameter order.
        callback(apiToken, userIdentifier)
    }
}
