package flipboard.app.flipping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import flipboard.app.flipping.FlipEvents.FlipDirection;

/**
 * A page as rendered by the flipping surface, redrawn from its view when it needs an update.
 * Its angle runs from 0 (flipped over to the previous side) to PI (lying on the next side).
 */
public class FlipPage2 {
    /** Whether the page's view changed since it was last rendered */
    public boolean needsUpdate;

    final FlipLayout layout;
    final FlipHost host;
    /** Whether the page's view is in the layout (false while rendering is paused) */
    public boolean attached = true;
    /** Whether the page holds a snapshot of its view */
    public boolean hasContent;
    public boolean visible;
    /** Whether the page is counted among the layout's running flips */
    boolean queued;
    boolean finished = true;
    int stage;
    int renderOrder;
    int pageWidth;
    int pageHeight;
    boolean active;
    float angle = (float) Math.PI;
    private ViewSnapshot snapshot;
    private final int[] texture = new int[1];
    private ValueAnimator animator;

    public FlipPage2(FlipLayout layout, FlipHost host) {
        this.layout = layout;
        this.host = host;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSnapshot(ViewSnapshot snapshot) {
        if (this.snapshot != null && this.snapshot != snapshot) {
            ScreenshotPool.recycle(this.snapshot);
        }
        this.snapshot = snapshot;
        hasContent = snapshot != null;
        needsUpdate = true;
    }

    public void setAngle(float angle) {
        if (animator != null) {
            animator.cancel();
        }
        updateProgress(angle);
    }

    public void updateProgress(float angle) {
        setProgress(angle);
    }

    protected void setProgress(float angle) {
        this.angle = angle;
        if (host != null) {
            host.getView().requestRender();
        }
    }

    /**
     * Lets the page go with the given angular velocity: a negative one lays it on the previous side (0), a
     * positive one on the next side (PI). A flip that ends where it was headed flips the layout's page; one that
     * turns back changes its direction.
     */
    public void animate(final FlipDirection direction, boolean released, float velocity) {
        if (released) {
            layout.setIdle(true);
        }
        final float target = velocity < 0 ? 0f : (float) Math.PI;
        final boolean completes = (direction == FlipDirection.NEXT) == (target == 0f);
        float distance = Math.abs(target - angle) / (float) Math.PI;
        if (animator != null) {
            animator.cancel();
        }
        finished = false;
        animator = ValueAnimator.ofFloat(angle, target);
        animator.setDuration((long) (layout.getFlipDuration() * distance));
        animator.setInterpolator(new FlipInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                updateProgress(target);
                finished = true;
                queued = false;
                visible = target != 0f;
                if (completes) {
                    layout.onPageFlipped(direction);
                } else {
                    layout.onDirectionChanged(direction == FlipDirection.NEXT ? FlipDirection.PREVIOUS : FlipDirection.NEXT);
                }
                layout.onPageFinished(FlipPage2.this);
            }
        });
        animator.start();
    }

    public FlipPage2 getFirst() {
        return this;
    }

    public FlipPage2 getSecond() {
        return null;
    }

    FloatBuffer getVertexBuffer() {
        return quadVertices;
    }

    FloatBuffer getTexCoordBuffer() {
        return quadTexCoords;
    }

    /** Draws the page's snapshot turned about its hinge by its angle. */
    public void draw(GL10 gl) {
        if (needsUpdate && snapshot != null && snapshot.getPixelBuffer() != null) {
            if (texture[0] == 0) {
                gl.glGenTextures(1, texture, 0);
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, snapshot.getWidth(), snapshot.getHeight(), 0,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, snapshot.getPixelBuffer());
            needsUpdate = false;
        }
        if (!hasContent) {
            return;
        }
        gl.glPushMatrix();
        gl.glScalef(pageWidth, pageHeight, 1);
        gl.glRotatef((float) Math.toDegrees(Math.PI - angle), layout != null && layout.isVertical() ? 1 : 0,
                layout != null && layout.isVertical() ? 0 : 1, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, getVertexBuffer());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, getTexCoordBuffer());
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }

    /** The view changed: its snapshot must be taken again. */
    void markDirty() {
        hasContent = false;
        needsUpdate = true;
    }

    void releaseTexture(GL10 gl) {
        if (texture[0] != 0) {
            gl.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
        needsUpdate = true;
    }

    private static final FloatBuffer quadVertices = quad(new float[] {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f});
    private static final FloatBuffer quadTexCoords = quad(new float[] {0, 1, 1, 1, 0, 0, 1, 0});

    private static FloatBuffer quad(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
