/*
 * Draws a text label next to a rotating face near one corner of a page. It shows frontText until
 * the page's flip angle passes flipThreshold, and backText after that. TextFlipBase does all
 * drawing and animation; this class only places the face and picks the target angle and text.
 */
package flipboard.app.flipping;

import android.graphics.Typeface;

public class BottomTextFlip extends TextFlipBase {
    private final String backText;
    private final String frontText;
    public static float flipThreshold = 1.0f;
    public BottomTextFlip(FlipLayout owner,
                         FlipHost host,
                         String frontText,
                         String backText, int padding, final Typeface typeface) {
        super(owner, host, padding, typeface);
        this.frontText = frontText;
        this.backText = backText;
        this.setText(frontText);
    }
    @Override
    protected void updateGeometry() {
        super.updateGeometry();
        // Example: pageHeight 800, padding 10 and face height 40 give offsetY 370, so the face
        // spans 350 to 390 and its edge sits padding away from the +y page edge.
        this.offsetY = pageHeight / 2.0f - padding - height/2;
        this.offsetX = -pageWidth / 2 + padding + width/2;
    }

    @Override
    public void updateProgress(float angle) {
        super.updateProgress(angle);
        if (angle > flipThreshold) {
            // The target changes only when the threshold is crossed, so the text is not
            // re-rendered every frame, and resetting lastFrameTime starts the animation clock from
            // the crossing.
            if (this.targetAngle != 180) {
                targetAngle = 180;
                setText(backText);
                lastFrameTime = System.currentTimeMillis();
            }
        } else {
            if (targetAngle != 0) {
                targetAngle = 0;
                setText(frontText);
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }
}
