package flipboard.gui

import java.util.concurrent.atomic.AtomicReference

/** Brings the header or the pager to the front whenever the front state flips. */
internal class FrontToggleListener(
    private val frontFlag: AtomicReference<Boolean?>,
    private val presenter: HomeCarouselPresenter
) : (Boolean) -> Unit {
    override fun invoke(front: Boolean) {
        when {
            // A null flag counts as not front, so the first hide brings the header forward.
            !front && frontFlag.get() != true -> {
                presenter.headerWrapper.bringToFront()
                frontFlag.set(true)
            }
            // Acts only after the header was raised, so repeated calls with the same value do
            // nothing.
            front && frontFlag.get() == true -> {
                presenter.viewPager.bringToFront()
                frontFlag.set(false)
            }
        }
    }
}
