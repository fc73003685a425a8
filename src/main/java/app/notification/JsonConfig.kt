/*
 * Shared JSON parser that skips keys the target class lacks.
 */
package app.notification

import kotlinx.serialization.json.Json

object JsonConfig {
    val json = Json { ignoreUnknownKeys = true }
}
