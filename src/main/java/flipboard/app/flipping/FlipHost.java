package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import flipboard.app.flipping.FlippingContainer.FlippingConfig;
import flipboard.gui.FlipConfigFactory;
import util.MathUtils;

/**
 * The renderer of a {@link FlipLayout}: it keeps one {@link FlipPage2} for each of the layout's pages, the hint
 * flips before the first page (index -1) and after the last one (index {@code getPageCount()}), and draws them
 * on the layout's GL surface.
 */
public class FlipHost implements GLSurfaceView.Renderer {
    private final FlipLayout layout;
    private final Drawable tiledDrawable;
    private final Drawable frameDrawable;
    private final List<FlipPage2> pages = new ArrayList<>();
    private final TopTextFlip topFlip;
    private final BottomTextFlip bottomFlip;
    private final Drawable arrow;
    private int[] textures = new int[0];
    private boolean locked;
    /** The size of the hint arrow that the text flips turn */
    final Rect bounds = new Rect();
    /** The part of the arrow's texture that the arrow fills */
    final PointF center = new PointF(1, 1);
    boolean npotSupported;

    public FlipHost(FlipLayout layout, Context context, boolean vertical, Drawable tiledDrawable, Drawable frameDrawable) {
        this.layout = layout;
        this.tiledDrawable = tiledDrawable;
        this.frameDrawable = frameDrawable;
        FlippingConfig config = FlipConfigFactory.INSTANCE.buildFlipConfig();
        arrow = config.topArrow;
        if (arrow != null) {
            bounds.set(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        }
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        topFlip = new TopTextFlip(layout, this, config.topTitle, config.topSubtitle, padding, config.typeface);
        bottomFlip = new BottomTextFlip(layout, this, config.bottomTitle, config.bottomSubtitle, padding, config.typeface);
    }

    public GLSurfaceView getView() {
        return layout.glView;
    }

    public TopTextFlip getTopFlip() {
        return topFlip;
    }

    int[] getTextures() {
        return textures;
    }

    public void setTextureCount(int count) {
        textures = new int[count];
    }

    public void beginTrace(String section) {
        Trace.beginSection(section);
    }

    public void endTrace() {
        Trace.endSection();
    }

    /** While locked (a flip runs) the surface is drawn continuously, else only when asked. */
    public void setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            getView().setRenderMode(locked ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

    public int getPageCount() {
        synchronized (pages) {
            return pages.size();
        }
    }

    /** The page at {@code index}, the bottom hint flip at -1, the top one just after the last page, else null. */
    public FlipPage2 getPage(int index) {
        synchronized (pages) {
            if (index == -1) {
                return bottomFlip;
            }
            if (index == pages.size()) {
                return topFlip;
            }
            return index >= 0 && index < pages.size() ? pages.get(index) : null;
        }
    }

    /** Keeps one page for each of the layout's {@code count} pages. */
    void setPageCount(int count) {
        synchronized (pages) {
            while (pages.size() > count) {
                pages.remove(pages.size() - 1).setSnapshot(null);
            }
            while (pages.size() < count) {
                FlipPage2 page = new FlipPage2(layout, this);
                page.pageWidth = layout.width;
                page.pageHeight = layout.height;
                pages.add(page);
            }
        }
    }

    /** The layout's size changed: the pages are that size and their snapshots must be taken again. */
    public void updateLayout() {
        synchronized (pages) {
            for (int i = -1; i <= pages.size(); i++) {
                FlipPage2 page = getPage(i);
                page.pageWidth = layout.width;
                page.pageHeight = layout.height;
                page.markDirty();
            }
            topFlip.width = 0;
            bottomFlip.width = 0;
        }
        getView().requestRender();
    }

    /** The surface goes away: the pages are detached and their textures gone. */
    public void suspendPages() {
        synchronized (pages) {
            for (FlipPage2 page : pages) {
                page.attached = false;
                page.markDirty();
            }
        }
    }

    public void resumePages() {
        getView().requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        npotSupported = extensions != null && extensions.contains("GL_OES_texture_npot");
        if (textures.length > 0) {
            gl.glGenTextures(textures.length, textures, 0);
            loadTexture(gl, 0, tiledDrawable);
            if (textures.length > 1) {
                loadTexture(gl, 1, arrow != null ? arrow : frameDrawable);
            }
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    private void loadTexture(GL10 gl, int index, Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = npotSupported ? drawable.getIntrinsicWidth() : MathUtils.nextPowerOfTwo(drawable.getIntrinsicWidth());
        int height = npotSupported ? drawable.getIntrinsicHeight() : MathUtils.nextPowerOfTwo(drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(new Canvas(bitmap));
        if (drawable == arrow) {
            center.set((float) drawable.getIntrinsicWidth() / width, (float) drawable.getIntrinsicHeight() / height);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -width, width);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    /** Draws the visible pages, the ones that flip last on top. */
    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        List<FlipPage2> drawn = new ArrayList<>();
        synchronized (pages) {
            for (int i = -1; i <= pages.size(); i++) {
                FlipPage2 page = getPage(i);
                if (page.visible || page.active || !page.finished) {
                    drawn.add(page);
                }
            }
        }
        Collections.sort(drawn, new Comparator<FlipPage2>() {
            @Override
            public int compare(FlipPage2 a, FlipPage2 b) {
                return Integer.compare(a.renderOrder, b.renderOrder);
            }
        });
        for (FlipPage2 page : drawn) {
            page.draw(gl);
        }
    }
}
