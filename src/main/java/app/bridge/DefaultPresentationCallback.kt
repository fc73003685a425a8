/*
 * Invoking the object passes the configuration string straight to
 * MinoLinSdk.applyConfigurationJson, with no parsing or checks.
 */
package app.bridge

/**
 * Lets applyConfigurationJson be passed where a (String) -> Unit is expected.
 */
object DefaultPresentationCallback : (String) -> Unit {
    override fun invoke(configuration: String) {
        MinoLinSdk.applyConfigurationJson(configuration)
    }
}
