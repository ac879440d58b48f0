package reactive

/** A value that may be missing, so it can travel through an Rx stream (which refuses nulls). */
class Optional<T>(val value: T?) {
    fun get(): T? = value

    fun isPresent(): Boolean = value != null
}

/** The board that a remote id names, if any (MagazineActions.fetchTocSection). */
typealias TocSectionResult<T> = Optional<T>
