package flipboard.activities

/** The screen where the user picks how densely the pages of a section (extra_section_id) are laid out. */
class SettingsDensityActivity : FlipboardActivity() {
    override val screenName: String get() = "settings_density"

    companion object {
        /** The name shown for a [density] ("normal", "dense", "sparse"); [short] leaves off "layout". */
        @JvmStatic
        fun getDensityName(density: String, short: Boolean): String {
            val name = density.replaceFirstChar { it.uppercase() }
            return if (short) name else "$name layout"
        }
    }
}
