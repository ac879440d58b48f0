/*
 * Display styles that decide whether DiscoveryModuleHolder inflates a carousel or a grid layout.
 */
package flipboard.gui.section.item

enum class DiscoveryModuleStyle {
	CAROUSEL,
	GRID
}
