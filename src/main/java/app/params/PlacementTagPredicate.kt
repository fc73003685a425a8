package app.params

import com.minolin.tapsdk.internal.models.TRPlacement

/**
 * Predicate that checks if a placement matches the target tag.
 */
class PlacementTagPredicate(private val placement: TRPlacement) : (TRPlacement) -> Boolean {
    override fun invoke(pl: TRPlacement): Boolean {
        // Same check as PlacementTagMatcher; fields other than the tag are ignored.
        return pl.tag == placement.tag
    }
}
