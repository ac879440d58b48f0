/*
 * Renders, with OpenGL ES 1.x, a face sized to the host's bounds that rotates about the z axis,
 * plus a text label drawn beside it, over the host's page. Subclasses set offsetX and offsetY in
 * updateGeometry and change targetAngle and the text from their progress callbacks. drawFace then
 * moves currentAngle toward the target each frame and requests renders until it gets there.
 * setText and markDirty only set a flag; the next draw on the GL thread renders the text into a
 * TextView, captures it through ScreenshotPool and uploads it as a texture.
 */
package flipboard.app.flipping;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import util.MathUtils;

public abstract class TextFlipBase extends FlipPage2 {
    public TextFlipBase(FlipLayout owner, FlipHost group, int padding, Typeface typeface) {
        super(owner, group);
        this.typeface = typeface;
        this.visible = true;
        group.getView().getContext();
        this.padding =padding;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * When false, draw still runs the superclass drawing but skips the face and its label.
     */
    protected boolean enabled = true;
    float width;
    float height;

    /**
     * In degrees: currentAngle is what gets drawn, targetAngle is the value it moves toward.
     */
    float currentAngle = 0;
    float targetAngle = 0;

    /**
     * Millisecond time of the previous animated frame; subclasses reset it when changing
     * targetAngle so the first step is measured from the change, not from a stale frame.
     */
    long lastFrameTime;
    /**
     * GL name of the text texture; set to 0 by releaseTexture.
     */
    private int[] textureId = new int[1];
    /**
     * Set by setText and markDirty; cleared only after a texture has been built.
     */
    private boolean textDirty = false;

    private String text;

    private final Typeface typeface;

    /**
     * Translation of the flipping face within the page.
     */
    float offsetX, offsetY;


    protected void updateGeometry() {
        // The face takes the host's bounds as its size; a width of 0 is also how drawFace detects
        // that geometry has not been computed.
        this.width = host.bounds.width();
        this.height = host.bounds.height();

        // Four xyz corners centered on the origin, ordered for a triangle strip, so the rotation
        // in drawFace turns the face about its center; put advances the position, so it is reset
        // to 0 before GL reads the buffer.
        vertices.put(new float[] {
                width/2, height/2, 0,
                width/-2, height/2, 0,
                width/2, height/-2, 0,
                width/-2, height/-2, 0,
        });
        ((Buffer) vertices).position(0);

        PointF c = host.center;
        // Texture coordinates run from 0 to host.center on each axis of the host texture bound in
        // drawFace.
        texCoords.put(new float[] {
                c.x, 0, 0, 0,
                c.x, c.y,
                0, c.y,
        });
        ((Buffer) texCoords).position(0);
    }



    private void drawFace(GL10 gl) {


        // The width stays zero until the geometry has been computed.
        if (width == 0) {
            updateGeometry();
        }


        // Animate currentAngle towards targetAngle.
        if (this.targetAngle != this.currentAngle) {
            long now = System.currentTimeMillis();
            if (this.currentAngle != this.targetAngle) {
                // 0.8 degrees per millisecond: a 16 ms frame moves 12.8 degrees, so a 0 to 180
                // swing takes about 225 ms.
                float speed = 0.8f;
                float deltaT = now - this.lastFrameTime;
                float impliedAngle = deltaT * speed;
                if (this.currentAngle < this.targetAngle) {
                    currentAngle += impliedAngle;
                    // Clamping prevents overshoot, so the two angles become equal and render
                    // requests stop.
                    if (currentAngle > targetAngle) {
                        currentAngle = targetAngle;
                    }
                } else {
                    currentAngle -= impliedAngle;
                    if (currentAngle < targetAngle) {
                        currentAngle = targetAngle;
                    }
                }
                // Keeps frames coming until the target is reached; otherwise the angle would only
                // advance when something else triggers a redraw.
                host.getView().requestRender();
            }
            lastFrameTime = now;
        }

        // Depth testing is turned off so the overlay draws over the page, and blending lets the
        // label's transparent background show through; both are restored at the end.
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glEnable(GL10.GL_BLEND);
        // Draw flipping thing
        gl.glPushMatrix();
        gl.glTranslatef(this.offsetX, offsetY, 0);
        // The inner matrix holds only the rotation, so popping it leaves just the translation and
        // the label does not rotate.
        gl.glPushMatrix();

        gl.glRotatef(currentAngle, 0, 0, 1);
        // The face is textured from the host's second texture with repeat wrapping.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, host.getTextures()[1]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glFrontFace(GL10.GL_CCW);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();

        // The fractions of the texture that the text actually covers; they stay 1 when NPOT
        // textures are supported.
        float texWidth = 1f;
        float texHeight = 1f;

        // Synchronizes with setText on other threads, so the dirty flag and the texture build stay
        // consistent.
        synchronized (this) {
            if (this.textDirty) {
                // Deletes the previous text texture before generating a new one; GL ignores the
                // name 0.
                gl.glDeleteTextures(1, this.textureId, 0);
                final TextView textView = new TextView(layout.getContext());
                textView.setTextColor(0xffffffff);
                textView.setTypeface(typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                textView.setText(text);
                textView.setBackgroundResource(android.R.color.transparent);
                // The label width is capped at the page width minus the face and three paddings,
                // and its height at the page height; e.g. page 720, face 48 and padding 12 allow
                // 636 px.
                textView.measure(View.MeasureSpec.makeMeasureSpec((int) (pageWidth - (width + padding*3)), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(pageHeight, View.MeasureSpec.AT_MOST));
                textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
                // Skip the texture when the text has no size.
                if (textView.getWidth() > 0 && textView.getHeight() > 0) {

                    // createScreenshot allocates a new bitmap rounded up to an even size rather
                    // than taking one from the pool.
                    ViewSnapshot view = ScreenshotPool.getInstance(layout.getContext(), -1)
                            .createScreenshot(textView);
                    gl.glEnable(GL10.GL_CULL_FACE);
                    gl.glGenTextures(1, textureId, 0);

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                    if (host.npotSupported) {
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, view.getWidth(), view.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, view.getPixelBuffer());
                    } else {
                        // Without NPOT support the texture is padded to powers of two and the text
                        // is copied into its corner; e.g. 150x41 text snapshots at 150x42 and pads
                        // to 256x64, giving texWidth about 0.586 and texHeight about 0.656.
                        int textureWidth = MathUtils.nextPowerOfTwo(view.getWidth());
                        int textureHeight = MathUtils.nextPowerOfTwo(view.getHeight());
                        texWidth = (float) view.getWidth() / textureWidth;
                        texHeight = (float) view.getHeight() / textureHeight;
                        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
                        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, view.getWidth(), view.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, view.getPixelBuffer());
                    }

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

                    int activeWidth = textView.getWidth();
                    int activeHeight = textView.getHeight();

                    // The quad spans x from 0 to the text width and y from half the height
                    // downward by the full height, so it is vertically centered on the face with
                    // its left edge at the origin; e.g. height 41 gives y from 20 to -21.
                    textVertices.put(new float[] {
                            // x, y, z
                            activeWidth,  (int) (activeHeight/2f), 0,
                            0, (int) (activeHeight/2f), 0,
                            activeWidth,  (int) (activeHeight/2f)-activeHeight, 0,
                            0, (int) (activeHeight/2f)-activeHeight, 0,
                    });

                    ((Buffer) textVertices).position(0);

                    textTexCoords.put(new float[] {
                            texWidth, 0,
                            0, 0,
                            texWidth, texHeight, // order here is a backwards z
                            0,  texHeight,
                    });

                    ((Buffer) textTexCoords).position(0);
                    // Cleared only here, so text with zero size is tried again on the next draw.
                    this.textDirty = false;
                }
            }
        }

        // Moves the label to the right of the face: half the face width plus padding past the
        // face's center.
        gl.glTranslatef(width/2 + padding, 0, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textTexCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_BLEND);
        // Restores the GL state changed at the top; the final pop undoes the face translation.
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // Pop stack
        gl.glPopMatrix();
    }

    /**
     * Only stores the text and marks it dirty; the texture is rebuilt during the next drawFace,
     * which runs with the GL context.
     */
    void setText(String text) {
        this.text = text;
        synchronized (this) {
            this.textDirty = true;
        }
    }

    final float padding;

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
        if (enabled) {
            drawFace(gl);
        }
    }

    @Override
    FloatBuffer getVertexBuffer() {
        // Static 8-float buffers shared by every instance of every subclass.
        return sm_hosteBuffer;
    }

    @Override
    FloatBuffer getTexCoordBuffer() {
        return sm_texBuffer;
    }

    @Override
    void markDirty() {
        super.markDirty();
        textDirty = true;
    }

    @Override
    void releaseTexture(GL10 gl) {
        super.releaseTexture(gl);
        // Zeroing the name makes the later glDeleteTextures in drawFace a no-op.
        gl.glDeleteTextures(1, textureId, 0);
        textureId[0] = 0;
    }


    protected static final FloatBuffer sm_hosteBuffer;
    protected static final FloatBuffer sm_texBuffer;

    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;

    private final FloatBuffer textVertices;
    private final FloatBuffer textTexCoords;


    static {
        // FLOAT is 4 bytes
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        sm_hosteBuffer = byteBuffer.asFloatBuffer();

        ByteBuffer texByteBuffer = ByteBuffer.allocateDirect(8 * 4);
        texByteBuffer.order(ByteOrder.nativeOrder());
        sm_texBuffer = texByteBuffer.asFloatBuffer();
    }

    {
        // Per instance: 12 floats hold four xyz vertices and 8 floats hold four uv pairs, in
        // direct, native-order memory as GL pointer calls require.
        ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(12 * 4);
        byteBuffer2.order(ByteOrder.nativeOrder());
        vertices = byteBuffer2.asFloatBuffer();

        ByteBuffer texByteBuffer2 = ByteBuffer.allocateDirect(8 * 4);
        texByteBuffer2.order(ByteOrder.nativeOrder());
        texCoords = texByteBuffer2.asFloatBuffer();

        ByteBuffer byteBuffer3 = ByteBuffer.allocateDirect(12 * 4);
        byteBuffer3.order(ByteOrder.nativeOrder());
        textVertices = byteBuffer3.asFloatBuffer();

        ByteBuffer texByteBuffer3 = ByteBuffer.allocateDirect(8 * 4);
        texByteBuffer3.order(ByteOrder.nativeOrder());
        textTexCoords= texByteBuffer3.asFloatBuffer();

    }
}
