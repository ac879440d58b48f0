package flipboard.activities

/** What a sign-in is asked for: [name] of the item to act on after it, none for a plain sign-in. */
class LoginTarget(name: String?) : TypedNamedItem(0, name)
