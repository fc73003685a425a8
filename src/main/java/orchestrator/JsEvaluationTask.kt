/*
 * Wraps a script evaluation as a suspend block. Running it passes a JsEvaluator, which carries the
 * script, the revive flag and the callback, to the orchestrator's checkOrcaHealth.
 */
package orchestrator

import kotlinx.coroutines.CoroutineScope

internal class JsEvaluationTask(
    private val orchestrator: SdkOrchestrator,
    private val script: String,
    private val reviveOnFailure: Boolean,
    private val callback: ((String?) -> Unit)?
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope is ignored, and the work runs in the caller's context.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        orchestrator.checkOrcaHealth(
            JsEvaluator(
                orchestrator = orchestrator,
                script = script,
                reviveOnFailure = reviveOnFailure,
                callback = callback
            )
        )
    }
}
