/*
 * Represents a "follow_discovery" item that holds an optional list of section links.
 */
package flipboard.model

class FollowDiscoveryItem<T>(core: ItemCore<T>, val items: List<SectionLinkItem<T>>?) : ValidItem<T>("follow_discovery", core)
