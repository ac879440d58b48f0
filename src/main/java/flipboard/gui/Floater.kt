package flipboard.gui

import android.view.View

/**
 * Covariant, so a Floater of a View subclass can be used as Floater<View>.
 */
public interface Floater<out T: View> {

    /**
     * This method should return the view representation of the Floater
     */
    public val view: View


    /**
     * Accepts null.
     */
    public fun setOnFloaterDismissListener(listener: FloaterDismissListener?)

    /**
     * Setter for floater collapse progress
     *
     * @param progress - collapse progress
     */
    public fun setCollapseProgress(progress: Float)

    /**
     * The floating height of the view.
     */
    public val collapseDistance: Int
}
