/*
 * Runs an action for each label after about 20 seconds on the IO dispatcher. Starting the same
 * label again cancels the pending timer, and cancelTimer stops it before the action runs.
 */
package app.diagnostics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TimerRegistry {
  private val timers = HashMap<String,Job?>()
  fun startTimer(label: String, timeoutAction: () -> Unit) {
    synchronized(this) {
      timers[label]?.cancel()

      timers[label] = CoroutineScope(Dispatchers.IO).launch {
        try {
          // Every cancellation lands in the empty catch, so the action is skipped silently.
          repeat(20) {
            delay(1000)
          }
          timeoutAction()
        }
        catch (e: Throwable) { }
      }
    }
  }

  fun cancelTimer(label: String) {
    synchronized(this) {
      timers[label]?.cancel()
    }
  }
}
