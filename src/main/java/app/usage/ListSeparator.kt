package app.usage

// Maps every element to a comma
internal object ListSeparator : Function1<String, CharSequence> {
    /**
     * The argument is ignored; every element becomes a single comma.
     */
    override fun invoke(it: String): CharSequence {
        return ("," as CharSequence)
    }
}
