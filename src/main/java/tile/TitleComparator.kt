/*
 * Sorts by display title through compareValues, with null titles first. Every element must be a
 * Section, or the cast throws.
 */
package tile

import flipboard.service.Section

class TitleComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as Section).displayTitle, (second as Section).displayTitle)
    }
}
