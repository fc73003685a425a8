/*
 * Starts the SDK with the token and user from the launch intent, then lets callbacks drive
 * everything else: the ready callback prints the surveys of both placements and either shows the
 * requested placement or quits. Errors and dismissal also quit. The contentShown field is the only
 * state read from outside, by ExampleRun, to tell when content appeared.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback

/**
 * The example host app: initializes the SDK with the token and user it is started with, prints the
 * ready or error callback and the surveys of each of its placements, then shows the placement it
 * is given, printing the content callbacks, or quits.
 */
class ExampleActivity : Activity() {
    private val placements = listOf("survey-wall", "quick-questions")
    /**
     * Set only by the shown callback and never cleared; ExampleRun reads it to decide when to stop
     * waiting.
     */
    var contentShown = false

    private val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) {
            println("shown: $placementTag")
            contentShown = true
        }

        override fun onMinoLinContentDismissed(placementTag: String) {
            println("dismissed: $placementTag")
            // Dismissal ends the example, so the activity finishes once the user closes the
            // content.
            quit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! on the token and user extras throws at once if the activity is started without
        // them.
        MinoLin.initialize(
            intent.getStringExtra("token")!!,
            intent.getStringExtra("user")!!,
            this,
            errorCallback = { error ->
                println("error ${error.code}: ${error.message}")
                quit()
            },
            sdkReadyCallback = {
                println("ready")
                for (tag in placements) {
                    // Each placement is queried with its own error lambda, which only prints and
                    // does not quit.
                    println("$tag: " + MinoLin.getSurveysForPlacement(tag) { println("error ${it.code}: ${it.message}") })
                }
                val placement = intent.getStringExtra("placement")
                if (placement == null) {
                    // With no placement extra there is nothing to show, so the example cleans up
                    // and finishes right after ready.
                    quit()
                } else {
                    // Passing this activity as the last argument gives the SDK a parent activity
                    // for the content.
                    MinoLin.showContentForPlacement(placement, contentCallback, null, { println("error ${it.code}: ${it.message}") }, this)
                }
            }
        )
    }

    /**
     * The SDK is cleaned up before the activity finishes, on every exit path of the example.
     */
    private fun quit() {
        MinoLin.quitAndCleanup()
        finish()
    }
}
