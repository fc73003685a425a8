package app.params

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.json.Json

object PlacementRegistry {
    val activePlacements = mutableSetOf<TRPlacement>()

    val json = Json { JsonIgnoreUnknownKeys(this) }

    /**
     * Finds a placement by its tag.
     * @param tag The tag of the placement to find.
     * @return The matching placement or an error placement if not found.
     */
    fun findPlacement(tag: String): TRPlacement {
        // This never returns null. An unknown tag gets an "error-placement" carrying error 2000
        // and the requested tag in its message.
        return activePlacements.firstOrNull { it.tag == tag }
            ?: TRPlacement("error-placement", TRError(2000, "Invalid placement tag: $tag"))
    }
}
