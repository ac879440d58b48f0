package flipboard.activities

/** The screen where the user picks how densely the pages of a section (extra_section_id) are laid out. */
class SettingsDensityActivity : FlipboardActivity() {
    override val screenName: String get() = "settings_density"
}
