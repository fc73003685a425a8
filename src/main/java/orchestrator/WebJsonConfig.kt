package orchestrator

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON configuration that ignores unknown keys.
 */
internal val WebJsonConfig: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
}
