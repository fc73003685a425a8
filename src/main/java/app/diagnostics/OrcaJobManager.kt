package app.diagnostics

import app.bridge.MinoLinSdk
import app.state.InitState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object OrcaJobManager {
  private val jobs = HashMap<String,Job?>()

  // Waits up to 20 seconds for orca to respond; does not wait without a connection.
  suspend fun waitForOrca() {
    // Unknown connectivity (no context) still waits.
    val wantToWaitForHealthCheck = MinoLinSdk.appContext?.let { NetworkUtils.isInternetConnected(it) } ?: true
    var waitTimeRemaining = 20_000
    // Polls every 100 ms, so 200 polls at most.
    while (waitTimeRemaining > 0 && !MinoLinSdk.tagReported && wantToWaitForHealthCheck) {
      delay(100)
      waitTimeRemaining -= 100
    }
  }

  // Waits up to 20 seconds while the SDK is still initializing.
  suspend fun waitForInit() {
    var waitTimeRemaining = 20_000
    while (waitTimeRemaining > 0 && MinoLinSdk.stateHolder.state == InitState.initializing) {
      delay(100)
      waitTimeRemaining -= 100
    }
  }

  /**
   * Keeps one job per name; a new call cancels and replaces the previous one.
   */
  fun runOrcaJob(jobName: String, orcaReadyTask: () -> Unit) {
    synchronized(this) {
      val runningJob = jobs[jobName]
      if (runningJob != null) {
        if (runningJob.isActive) {
          runningJob.cancel()
        }
        jobs.remove(jobName)
      }
      // Stored while the lock is held, so the job's own cleanup lock waits until it is in the map.
      jobs[jobName] = CoroutineScope(Dispatchers.IO).launch {
        try {
          OrcaJobManager.waitForOrca()
          // After a timeout the task is skipped.
          if (MinoLinSdk.tagReported)
            orcaReadyTask.invoke()
        }
        catch (e: Throwable) {
          RemoteLog.postEvent("MinoLin.executeOrcaReadyTask","job: [$jobName] exception. sdkState: [${MinoLinSdk.stateHolder.state}]", e)
        }
        synchronized(this@OrcaJobManager) {
          // A replaced job must not drop its successor from the cache.
          if (jobs[jobName] === coroutineContext[Job])
            jobs.remove(jobName)
        }
      }
    }
  }
}
