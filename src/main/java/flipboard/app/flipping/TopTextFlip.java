/*
 * Places the label on the opposite page edge from the bottom label. It starts with backText; on
 * setProgress while enabled, it turns the face to 180 with frontText when the angle is below
 * flipThreshold, and back to 0 with backText otherwise.
 */
package flipboard.app.flipping;

import android.graphics.Typeface;

public class TopTextFlip extends TextFlipBase {
    private final String backText;
    private final String frontText;
    public static float flipThreshold = 2.1415927f;
    public TopTextFlip(FlipLayout owner,
                         FlipHost host,
                         String frontText,
                         String backText, int padding, final Typeface typeface) {
        super(owner, host, padding, typeface);
        this.frontText = frontText;
        this.backText = backText;
        this.setText(backText);
    }
    @Override
    protected void updateGeometry() {
        super.updateGeometry();
        // Example: pageHeight 800, padding 10 and face height 40 give offsetY -370, putting the
        // face's edge padding away from the -y page edge.
        this.offsetY = pageHeight / -2.0f + padding +  height/2;
        this.offsetX = -pageWidth / 2 + padding + width/2;
    }

    @Override
    protected void setProgress(float angle) {
        super.setProgress(angle);
        // A disabled label keeps its current target and text; the target changes only when the
        // threshold is crossed, so the text re-render and the clock restart happen once per
        // crossing.
        if (this.enabled) {
            if (angle < flipThreshold) {
                if (this.targetAngle != 180) {
                    targetAngle = 180;
                    host.getView().getContext();
                    setText(frontText);
                    lastFrameTime = System.currentTimeMillis();
                }
            } else {
                if (targetAngle != 0) {
                    targetAngle = 0;
                    host.getView().getContext();
                    setText(backText);
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        }
    }
}
