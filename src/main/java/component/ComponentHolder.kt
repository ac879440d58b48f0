package component

/** Holds the app's components; [flipboard.service.DefaultBProvider] gives a new, empty one. */
class ComponentHolder
