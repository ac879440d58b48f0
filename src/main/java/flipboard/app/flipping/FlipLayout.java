/*
 * Hosts a translucent GLSurfaceView that draws page flips through a FlipHost, and turns one-finger
 * drags into flip animations. While idle, touches go to handleTouchEvent. Once a drag passes the
 * touch slop along the flip axis, beginFlip prepares the pages from getSnapshot and sets the
 * anchor, angle and direction, then clears idle so later events go to handleFlipTouch until
 * release hands the page to animate. runningFlips counts queued pages; onPageFinished decrements
 * it on the UI thread, calls onAllFlipsDone at zero and schedules refreshPages. Subclasses supply
 * pages, views, snapshots and refresh hooks, and onAllFlipsDone and beginFlip cast this to
 * FlippingLayout.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import flipboard.app.flipping.FlipEvents.FlipDirection;
import util.DisplayUtils;
import util.MathUtils;

public abstract class FlipLayout extends FrameLayout {
    /**
     * Fixed at construction from the orientation: 550 for vertical, 350 for horizontal.
     */
    private final int flipDuration;
    protected boolean paused;
    /**
     * Wall-clock time of the last resume(); scheduleRefresh ignores requests for 350 ms after it.
     */
    protected long resumeTime;
    protected GLSurfaceView glView;
    protected FlipHost renderer;
    protected int currentIndex;
    protected int lastRenderOrder;
    protected final int touchSlop;
    protected final boolean vertical;
    protected float downX;
    protected float downY;
    protected long lastTouchTime;
    protected boolean longPressed;
    protected int height;
    protected int width;
    protected long lastFlipTime;
    /**
     * Last centered coordinate along the flip axis; handleFlipTouch skips the angle update when a
     * new event repeats it.
     */
    private float lastTouchCoord;
    /**
     * Signed centered start coordinate of the current flip, with magnitude at least a quarter of
     * the view's size along the axis; it is the radius of the acos mapping in handleFlipTouch.
     */
    protected float anchor;
    /**
     * clamped minus anchor from beginFlip, so the first mapped angle equals the start angle
     * exactly.
     */
    protected float residual;
    /**
     * True for NEXT from the last page or PREVIOUS from the first; drags are then damped and
     * clamped and the release springs back.
     */
    protected boolean atEdge;
    /**
     * While true, onTouchEvent routes to handleTouchEvent; beginFlip clears it and only setIdle
     * sets it again.
     */
    protected boolean idle;
    /**
     * Page angle in radians accumulated from velocity: NEXT starts at PI and falls, PREVIOUS
     * starts at 0 and rises.
     */
    protected float angle;
    protected FlipDirection direction;
    public int displayMode;
    protected float previousAngle;
    protected float velocity;
    private final GestureDetector gestureDetector;

    protected boolean shouldHaveFlipToRefresh = true;

    /**
     * Pages queued by beginFlip and not yet finished; touched from the UI thread and through
     * posted runnables.
     */
    protected AtomicInteger runningFlips = new AtomicInteger();

    public FlipLayout(Context context, boolean vertical, Drawable tiledDrawable, Drawable frameDrawable) {
        super(context);
        this.idle = true;
        this.vertical = vertical;
        FlipEvents.init();
        // Reports itself as not opaque so views beneath show through the GL layer.
        glView = new GLSurfaceView(context) {
            @Override
            public boolean isOpaque() {
                return false;
            }
        };
        addView(glView);
        // RGBA 8 bits each with a 16-bit depth buffer, on a translucent surface placed above the
        // window so flips draw over the views.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setZOrderOnTop(true);
        renderer = new FlipHost(this, context, vertical, tiledDrawable, frameDrawable);
        glView.setRenderer(renderer);
        // Done after setRenderer; subclasses may change the count through
        // getDesiredNumberOfTextures.
        renderer.setTextureCount(getDesiredNumberOfTextures());
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ViewConfiguration viewConf = ViewConfiguration.get(context);
        touchSlop = viewConf.getScaledTouchSlop();
        currentIndex = 0;
        displayMode = 1;
        flipDuration = vertical ? 550 : 350;
        // Only flags a long press; a flagged gesture is declined by handleTouchEvent until the
        // next ACTION_DOWN.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
            }
        });
    }

    int getFlipDuration() {
        return flipDuration;
    }

    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    private void pauseRendering() {
        glView.onPause();
        renderer.beginTrace("onPause");
        try {
            renderer.setLocked(false);
            renderer.suspendPages();
            if (renderer.getPageCount() > 0) {
                // Starts at -1, the index a PREVIOUS flip from page 0 reads, so that page is
                // deactivated too.
                for (int i = -1; i < renderer.getPageCount(); i++) {
                    FlipPage2 page = renderer.getPage(i);
                    page.setActive(false);
                }
            }
        } finally {
            renderer.endTrace();
        }
    }

    private void resumeRendering() {
        glView.onResume();
        renderer.beginTrace("onResume");
        renderer.resumePages();
        try {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                FlipPage2 page = renderer.getPage(i);
                // isPageFlippable needs attached before preparePage will load a snapshot into a
                // page.
                page.attached = true;
            }
        } finally {
            renderer.endTrace();
        }
    }

    protected boolean canStartFlip() {
        return true;
    }

    protected abstract void refreshPages();

    protected FlipPage2 preparePage(int index) {
        FlipPage2 page = renderer.getPage(index);
        if (page != null) {
            // Loads only an empty page whose index is in range and attached; a null snapshot
            // leaves it empty and skips onPageLoaded, but the page is still returned.
            if (!page.hasContent && isPageFlippable(page, index)) {
                ViewSnapshot snapshot = getSnapshot(index);
                if (snapshot != null) {
                    page.setSnapshot(snapshot);
                    onPageLoaded(index);
                }
            }
        }
        return page;
    }

    public abstract android.view.View getCurrentView();

    public abstract void onDirectionChanged(FlipDirection dir);

    public void onPageFinished(FlipPage2 page) {
        // The decrement is posted, so onAllFlipsDone always runs on the UI thread after the last
        // queued page ends.
        DisplayUtils.post(new Runnable() {
            @Override
            public void run() {
                if (runningFlips.decrementAndGet() == 0) {
                    onAllFlipsDone();
                }
            }
        });
        // A page that ended off screen releases the lock that beginFlip took.
        if (!page.visible) {
            renderer.setLocked(false);
        }
        scheduleRefresh();
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public abstract void onPageFlipped(FlipDirection dir);

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    protected int getCancelDistance() {
        // A drag across the flip axis beyond this distance abandons flipping for the gesture.
        return this.touchSlop * 3;
    }

    public int getCurrentViewIndex() {
        return this.currentIndex;
    }

    public long getLastFlipTime() {
        return this.lastFlipTime;
    }

    protected abstract android.view.View getNextView();

    public abstract int getNumberOfPages();

    protected abstract android.view.View getPreviousView();

    public abstract ViewSnapshot getSnapshot(int index);

    public FlipHost getRenderer() {
        return renderer;
    }

    public int getRunningFlips() {
        return runningFlips.get();
    }

    /**
     * Coordinate along the flip axis relative to the view's middle, e.g. width 1080 and x 800
     * gives 800 - 540 = 260; the half-size uses integer division.
     */
    float getCenteredCoord(MotionEvent motionEvent) {
        final float offset;
        final float coord;
        if (vertical) {
            offset = height / 2;
            coord = motionEvent.getY();
        } else {
            offset = width / 2;
            coord = motionEvent.getX();
        }
        final float result = coord - offset;
        return result;
    }


    /**
     * Handles a touch event in flip mode.
     * @param ev    the event that triggered this method.
     */
    protected void handleFlipTouch(MotionEvent ev) {
        final FlipPage2 left;
        float newAngle = 0;
        boolean unchanged = false;
        this.renderer.beginTrace("onTouchEvent");
        try {
            // NEXT turns the current page; PREVIOUS turns the page before it, index -1 on the
            // first page.
            if (this.direction == FlipDirection.NEXT) {
                left = this.renderer.getPage(this.currentIndex);
            } else {
                left = this.renderer.getPage(this.currentIndex -1);
            }
        } finally {
            this.renderer.endTrace();
        }
        if (null == left) {
            Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
            return;
        }
        if (MotionEvent.ACTION_DOWN == ev.getAction() || MotionEvent.ACTION_MOVE == ev.getAction() || MotionEvent.ACTION_UP == ev.getAction()) {
            left.setActive(true);
            final float mCoord = getCenteredCoord(ev);
            unchanged = lastTouchCoord == mCoord;
            if (!unchanged) {
                lastTouchCoord = mCoord;
                // Finger travel since the flip began, plus residual. With width 1080 and a start
                // at x 800: clamped 260, anchor 270, residual -10. For NEXT the signed anchor is
                // -270; at the start point lastAngle is 0, (-270 + 0) / 270 = -1 and acos gives
                // PI; at the middle lastAngle is 260, acos(-10 / 270) is about PI/2; at -280 the
                // ratio clamps to 1 and acos gives 0.
                final float lastAngle = anchor - mCoord + residual;
                final float anchor = this.direction == FlipDirection.NEXT
                        ? -Math.abs(this.anchor) : Math.abs(this.anchor);
                newAngle = (float) Math.acos(MathUtils.clamp((anchor + lastAngle) / Math.abs(this.anchor), -1, 1));
            }
        }
        if (!unchanged && (MotionEvent.ACTION_MOVE == ev.getAction() || MotionEvent.ACTION_UP == ev.getAction())) {
            // The angle moves by velocity, not straight to newAngle: the change in mapped angle
            // plus a tenth of the last velocity as carry-over.
            velocity = newAngle - previousAngle + velocity / 10;
            // At an edge the step is divided by a factor that depends on the current angle, then
            // the angle is held to a fixed limit so the page cannot turn past it.
            if (atEdge) {
                if (this.direction == FlipDirection.PREVIOUS) {
                    velocity = velocity / (1.1f * angle + 1f);
                } else {
                    velocity = velocity / (float) (4.455751918948772 - angle);
                }
            }
            angle += velocity;
            if (atEdge) {
                if (this.direction == FlipDirection.NEXT) {
                    angle = (float) Math.max(angle, 1.7453292519943295);
                } else {
                    angle = (float) Math.min(angle, 1.427996660722633);
                }
            }
            left.setAngle(angle);
            previousAngle = newAngle;
        }
        // A release, cancel or long press ends the drag and hands the page to animate with the
        // current velocity.
        if (longPressed || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (atEdge) {
                // Edge release springs back toward the start angle, and a pull past the threshold
                // of the top or bottom text flip fires the matching refresh hook.
                if (this.direction == FlipDirection.NEXT) {
                    velocity = 0.1f;
                    if (renderer.getTopFlip().enabled && this.angle < TopTextFlip.flipThreshold) {
                        onNextRefreshTriggered();
                    }
                } else {
                    velocity = -0.1f;
                    if (shouldHaveFlipToRefresh && this.angle > BottomTextFlip.flipThreshold) {
                        onPreviousRefreshTriggered();
                    }
                }
            }
            // A release with no motion still gets a small push in the flip direction: negative for
            // NEXT, whose angle falls from PI, positive for PREVIOUS.
            if (velocity == 0 && !atEdge) {
                velocity = this.direction == FlipDirection.NEXT ? -0.006f : 0.006f;
            }
            left.animate(this.direction, true, velocity);
            left.setActive(false);
            glView.requestRender();
        }
    }

    protected void onPreviousRefreshTriggered() {

    }

    protected void onNextRefreshTriggered() {

    }

    protected void onAllFlipsDone() {
        FlipEvents.notifyAllFlipsDone((FlippingLayout) this);
    }

    public boolean isVertical() {
        return vertical;
    }

    public void pauseGlView() {
        glView.onPause();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return handleTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Size is stored only when the bounds change, and the renderer is told only when not
        // paused.
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            glView.layout(0, 0, width, height);
            this.width = width;
            this.height = height;
        }
        if (!this.paused && changed) {
            this.renderer.updateLayout();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        gestureDetector.onTouchEvent(evt);
        // Returns false only for a long press that handleTouchEvent declined; every other event is
        // consumed.
        if (longPressed || idle) {
            boolean handled = handleTouchEvent(evt);
            if (longPressed && !handled) {
                return false;
            }
        } else {
            handleFlipTouch(evt);
        }
        return true;
    }

    public void pause() {
        paused = true;
        pauseRendering();
    }

    public void resume() {
        this.paused = false;
        resumeTime = System.currentTimeMillis();
        resumeRendering();
        // Posted after the same 350 ms window in which scheduleRefresh ignores requests, so the
        // pages are refreshed once the window closes.
        DisplayUtils.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleRefresh();
            }
        }, 350L);
    }

    protected boolean isPageFlippable(FlipPage2 page, int index) {
        // The index must lie within 0 to getNumberOfPages() - 1 and the page must be attached.
        return index >= 0 && index < getNumberOfPages() && page.attached;
    }

    public void setShouldHaveFlipToRefresh(boolean should) {
        shouldHaveFlipToRefresh = should;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    public void scheduleRefresh() {
        // Requests inside the 350 ms after resume are dropped, not deferred.
        if (System.currentTimeMillis() < resumeTime + 350L) {
            return;
        }
        DisplayUtils.post(new Runnable() {
            @Override
            public void run() {
                refreshPages();
            }
        });
    }

    /** true when we have more than three flips. */
    protected final boolean isFlipBusy() {
        // Four or more queued flips count as busy.
        return runningFlips.get() > 3;
    }

    /**
     * Starts a flip animation at the given coordinates in the given direction.
     * 
     * @param dir the direction of the flip, NEXT or PREVIOUS.
     * @param x the screen x-coordinate at which the user touched.
     * @param y the screen y-coordinate at which the user touched.
     * @return a |FlipPage2| that is used for rendering the flip, or |null| if
     *         the transition cannot be started, in which case no transition
     *         will run.
     */
    protected FlipPage2 startFlip(FlipDirection dir, float x, float y) {
        return beginFlip(dir, x, y, false);
    }

    /**
     * Start a flip. This will just prepare rendering; the page will have to be
     * animated using |FlipPage2.animate()|.
     * 
     * @param dir a constant representing the direction
     * @param x the x position of the touch start coordinates
     * @param y the y position of the touch start coordinates
     * @param instant whether to use the current page as it is, without
     *            preparing the pages involved in the flip.
     * @return the renderer for the the page that will be rendered or |null|
     *         if the flip cannot be done.
     */
    protected FlipPage2 beginFlip(FlipDirection dir, float x, float y, boolean instant) {
        // Start is announced before any check, so listeners hear it even when null is returned.
        FlipEvents.notifyFlipStart((FlippingLayout) this, dir);
        final FlipPage2 field;
        int index = -1;
        int indexOther = -1;
        // index is the page that turns; indexOther is the page it reveals, prepared as well so
        // both have content.
        switch (dir) {
            case NEXT:
                index = currentIndex;
                indexOther = currentIndex + 1;
                atEdge = currentIndex == getNumberOfPages() - 1;
                previousAngle = (float) Math.PI;
                angle = (float) Math.PI;
                velocity = 0;
                break;
            case PREVIOUS:
                indexOther = currentIndex;
                index = currentIndex - 1;
                atEdge = currentIndex == 0;
                previousAngle = 0;
                angle = 0;
                velocity = 0;
                break;
        }
        if (atEdge) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (!instant) {
            field = preparePage(index);
            preparePage(indexOther);
        } else {
            // With instant, the page is used without loading a snapshot.
            field = renderer.getPage(index);
        }
        if (field == null) {
            return null;
        }
        // Renderer stays locked until onPageFinished sees an off-screen page or the layout is
        // paused.
        renderer.setLocked(true);
        int order = this.lastRenderOrder;
        idle = false;
        float dimension = vertical? height / 2 : width / 2;
        x = vertical? y : x;
        // The touch point along the axis, centered and clamped to half the size, is raised in
        // magnitude to at least a quarter of the size so the acos radius is never tiny near the
        // middle.
        float clamped = MathUtils.clamp(x - dimension, -dimension, dimension);
        if (clamped >= 0) {
            anchor = Math.max(clamped, dimension / 2f);
        } else {
            anchor = Math.min(clamped, -dimension / 2f);
        }
        residual = clamped - anchor;
        this.direction = dir;
        lastFlipTime = System.currentTimeMillis();
        // queued guards the counter so a page restarted mid-animation is counted once.
        if (!field.queued) {
            runningFlips.incrementAndGet();
            field.queued = true;
        }
        field.setActive(true);
        // Resets the animation state and draw order so a reused page starts fresh at the start
        // angle.
        field.stage = 0;
        field.renderOrder = order;
        field.finished = false;
        field.setAngle(angle);

        return field;
    }

    protected void onPageLoaded(int index) {
    }

    protected boolean handleTouchEvent(MotionEvent ev) {
        lastTouchTime = SystemClock.elapsedRealtime();
        int action = ev.getAction();
        // A new gesture clears the long-press flag set by the detector or a sideways drag.
        if (action == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        if (longPressed) {
            return false;
        }
        // Masks out pointer-index bits before matching the action.
        action = ev.getAction() & MotionEvent.ACTION_MASK;
        FlipPage2 currentPage = renderer.getPage(currentIndex);
        if (currentPage == null) {
            return false;
        }
        // Multi-touch events never start a flip.
        if (ev.getPointerCount() > 1) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                lastTouchCoord = getCenteredCoord(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A flip may start if the subclass allows it or no flip is running.
                if (canStartFlip() || runningFlips.get() <= 0) {
                    // Positive when the finger moved up or left of the down point, which starts
                    // NEXT; negative starts PREVIOUS.
                    float yDiff = vertical ? downY - ev.getY() : downX - ev.getX();
                    float xDiff = vertical ? Math.abs(downX - ev.getX()) : Math.abs(downY - ev.getY());
                    // A drag mainly across the axis beyond the cancel distance flags the gesture
                    // so later events are declined until ACTION_DOWN.
                    if (xDiff > getCancelDistance() && xDiff > Math.abs(yDiff)) {
                        longPressed = true;
                        return false;
                    }
                    if (yDiff > touchSlop) {
                        // Called for its effects before the flip; its returned view is not used.
                        getNextView();
                        FlipPage2 started = startFlip(FlipDirection.NEXT, ev.getX(), ev.getY());
                        if (started != null) {
                            handleFlipTouch(ev);
                        }
                        return true;
                    }
                    if (yDiff < -touchSlop) {
                        getPreviousView();
                        FlipPage2 started = startFlip(FlipDirection.PREVIOUS, ev.getX(), ev.getY());
                        if (started != null) {
                            handleFlipTouch(ev);
                        }
                        return true;
                    }
                    // Below the slop the coordinate keeps tracking, so the centered point stays
                    // current until a flip begins.
                    lastTouchCoord = getCenteredCoord(ev);
                }
                break;
        }
        return false;
    }
}
