/*
 * Pairs a queued script with the callback that receives its result.
 */
package orchestrator

data class PendingTransaction(val message: String, val callback: ((String?) -> Unit)?)
