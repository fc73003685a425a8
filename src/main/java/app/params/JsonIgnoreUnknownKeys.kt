package app.params

import kotlinx.serialization.json.JsonBuilder

/**
 * Configures Json to ignore unknown keys during deserialization.
 */
object JsonIgnoreUnknownKeys : (JsonBuilder) -> Unit {
    override fun invoke(jb: JsonBuilder) {
        // Extra fields in a payload are skipped instead of failing decoding.
        jb.ignoreUnknownKeys = true
    }
}
