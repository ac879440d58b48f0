/*
 * Enum naming the two axes of an ad size: height and width.
 */
package flipboard.gui.section.item

enum class AdSizeAxis {
	HEIGHT,
	WIDTH
}
