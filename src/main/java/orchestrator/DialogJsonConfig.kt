package orchestrator

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON configuration that ignores unknown keys.
 */
internal val DialogJsonConfig: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
}
