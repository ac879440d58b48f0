package flipboard.gui.section

/** A page of a storyboard's carousel that is told when it becomes the page in view, and when it stops being it. */
interface CarouselPageAware {
    fun setCarouselPageActive(isActive: Boolean)
}
