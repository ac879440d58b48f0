package flipboard.model

import com.google.gson.annotations.SerializedName
import json.SerializableBase

/**
 * [numbered]: if items in a group should have numbers displayed
 * [style]: the display style of the item, e.g. [STYLE_INTRO]
 * [autoplayWithoutSound]: if a video should play without sound
 * [multipageSpan]: the number of pages this storyboard should span if it spans multiple pages
 * [overlays]: the attached overlay customizations for a storyboard
 * [galleryLayoutBoxIndex]: which sub-photo should display text/gallery related metadata in a flipgallery
 * [galleryTitle]: title that should be attributed to the group this item belongs to
 * [galleryId]: the remote id of the group this item belongs to
 * [galleryLayout]: the layout customizations assigned to each sub-photo in a flipgallery
 * [galleryDescription]: a short description attributed to the gallery group this item belongs to
 * [galleryClickOutButtonText]: the title of the button displayed to click-out to related content for this particular photo
 * [galleryClickOutButtonURL]: the URL of the button displayed to click-out to related content for this particular photo
 * [clickOutButtonText]: the title of the button displayed to click-out to related content for this particular item, if it is not part of a flipgallery
 * [clickOutButtonURL]: the URL of the button displayed to click-out to related content for this particular item, if it is not part of a flipgallery
 * [prefersNeutralBackgroundColor]: Indicates that this item prefers a neutral background color.
 */
class CustomizationsRenderHints(

    val size: Size?,
    val numbered: Boolean = false,
    val style: String?,
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: MutableList<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    val galleryId: String?,
    var galleryLayout: MutableList<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?,
    val prefersNeutralBackgroundColor: Boolean = false

) : SerializableBase() {

    /**
     * Holds the known string values for [style]. Since [style] is a plain nullable String, null or
     * any other value can also arrive.
     */
    companion object {

        const val STYLE_INTRO = "intro"

    }

    /**
     * Gson reads sizes by the lowercase names in SerializedName, so renaming a constant does not
     * change which JSON value it matches.
     */
    enum class Size {

        /**
         * Gson leaves [size] null when the JSON holds any name other than these three.
         */
        @SerializedName("small")
        Small,

        @SerializedName("medium")
        Medium,

        @SerializedName("large")
        Large

    }
}
