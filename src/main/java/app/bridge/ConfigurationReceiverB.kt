package app.bridge

/**
 * Same behaviour as ConfigurationReceiverA; the raw JSON is forwarded unchanged.
 */
object ConfigurationReceiverB : (String) -> Unit {
    override fun invoke(configuration: String) {
        MinoLinSdk.applyConfigurationJson(configuration)
    }
}
