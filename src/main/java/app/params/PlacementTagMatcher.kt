package app.params

import com.minolin.tapsdk.internal.models.TRPlacement

/**
 * Filter predicate matching placements by their tag.
 */
class PlacementTagMatcher(private val placement: TRPlacement) : (TRPlacement) -> Boolean {
    /**
     * Invokes the predicate check on given placement.
     * @return true if placement has the same tag, false otherwise
     */
    override fun invoke(pl: TRPlacement): Boolean {
        // Only tags are compared, so placements that differ in other fields still match.
        return pl.tag == placement.tag
    }
}
