/*
 * Maps animation progress in [0,1] to a flip position and can be used wherever an Android
 * Interpolator is accepted.
 */
package flipboard.app.flipping;

import android.view.animation.Interpolator;

/** Accelerates to the end value at the acceleration point, then dips back and returns to it. */
public class FlipInterpolator implements Interpolator {
    public FlipInterpolator() {
        this(0.7f);
    }

    public FlipInterpolator(float accelerationPoint) {
        this.accelerationPoint = accelerationPoint;
        // Half the span after the acceleration point; the dip bottoms out at 1 minus this value.
        this.decelerationOffset = (1 - accelerationPoint) / 2;
    }

    private final float accelerationPoint;
    private final float decelerationOffset;

    @Override
    public float getInterpolation(float v) {
        float h;

        if (v < accelerationPoint) {
            float t = v / accelerationPoint;
            h = t * t;
        } else {
            v -= 1;
            // With the default 0.7 the offset is 0.15: v 0.7 gives 1, v 0.85 gives the minimum
            // 0.85, and v 1 gives 1 again.
            h = (float) (1 - decelerationOffset + Math.pow(v + decelerationOffset, 2) * (1 / decelerationOffset) );
        }

        return h;
    }
}
