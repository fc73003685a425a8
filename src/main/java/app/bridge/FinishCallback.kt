/*
 * A single-method interface, so a Kotlin lambda can be passed as it.
 */
package app.bridge

/**
 * Called when an in-activity dialog is finished for good.
 */
fun interface FinishCallback {
    fun invoke()
}
