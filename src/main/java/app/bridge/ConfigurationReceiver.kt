/*
 * An object usable wherever a (String) -> Unit is expected; invoking it hands the text to
 * MinoLinSdk.applyConfigurationJson.
 */
package app.bridge

/**
 * Same behaviour as DefaultPresentationCallback; the raw JSON is forwarded unchanged.
 */
object ConfigurationReceiver : (String) -> Unit {
    override fun invoke(configuration: String) {
        MinoLinSdk.applyConfigurationJson(configuration)
    }
}
