package flipboard.gui.section.item

/**
 * An item view with the item's image beside or above its text. The image-right views of one page are given a
 * common image width ([commonImageWidth]) so that their texts line up.
 */
interface ImageItemViewHolder : ItemViewHolder {
    enum class LayoutType { IMAGE_TOP, IMAGE_RIGHT, IMAGE_FULL }

    var commonImageWidth: Int

    val layout: LayoutType
}
