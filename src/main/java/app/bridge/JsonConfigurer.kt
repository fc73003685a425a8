package app.bridge

import kotlinx.serialization.json.JsonBuilder

/**
 * A Json configurer that makes the parser ignore unknown keys in incoming data.
 */
object JsonConfigurer : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        // Extra keys in incoming JSON are skipped instead of failing decoding.
        builder.ignoreUnknownKeys = true
    }
}
