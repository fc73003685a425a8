package app.params

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON configuration extension that enables ignoring unknown keys during deserialization.
 */
object JsonIgnoreUnknownKeysSdk : (JsonBuilder) -> Unit {
    override fun invoke(jb: JsonBuilder) {
        // Same setting as JsonIgnoreUnknownKeys; unknown JSON fields are skipped.
        jb.ignoreUnknownKeys = true
    }
}
