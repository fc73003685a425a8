package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin

/**
 * The example host app: initializes the SDK with the token and user it is started with, prints the
 * ready or error callback and the surveys of each of its placements, and quits.
 */
class ExampleActivity : Activity() {
    private val placements = listOf("survey-wall", "quick-questions")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
                    println("$tag: " + MinoLin.getSurveysForPlacement(tag) { println("error ${it.code}: ${it.message}") })
                }
                quit()
            }
        )
    }

    private fun quit() {
        MinoLin.quitAndCleanup()
        finish()
    }
}
