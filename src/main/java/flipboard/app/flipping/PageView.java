/*
 * Hosts a single flip page's view inside a ViewGroup and tracks when that page needs to be
 * rendered again. The page is either passed in or created on demand through a ChildGenerator.
 * Every child is measured and laid out to fill this view. Child invalidations set the invalidation
 * flag, timestamps and large-update flag, and on the first one they ask the parent FlippingLayout
 * to render and mark the renderer's page for update. The visible flag gates drawing, touch and
 * hover input.
 */
package flipboard.app.flipping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import feed.FeedItemListener;

/**
 * Internal implementation detail
 */
public class PageView extends ViewGroup implements FeedItemListener {
  /**
   * Lets the page be created on demand: ensurePage calls createPage when the view was built
   * without a child.
   */
  public interface ChildGenerator {
    public FlipPage createPage();
  }

  private final ChildGenerator childGenerator;

  /** Indicates the current page that is set in the view */
  FlipPage page;

  /**
   * Starts true, and while it is true the invalidation hooks skip requestRender and the renderer
   * page update.
   */
  public boolean invalidated = true;
  /** Whether there has been a large update on this view and it needs to be processed by the renderer */
  public boolean pendingLargeUpdate = true;
  /** What page within the FeedView this page instance represents */
  public int pageIndex;
  /** Screen density */
  final float density;
  /**
   * In this file it is only ever set, by markDirty.
   */
  public boolean dirty;
  /** Whether this page was visible during the last draw */
  boolean wasVisible;
  /** Time in milliseconds of the last invalidate */
  long lastInvalidateTime;
  /** Time in milliseconds of the last 'large' invalidate */
  long lastLargeInvalidateTime;

  /**
   * At least one of child and childGenerator must be non-null; a given child's view is attached
   * now, otherwise attaching waits for ensurePage.
   */
  public PageView(Context context, FlipPage child, ChildGenerator childGenerator, int index) {
    super(context);
    page = child;
    this.childGenerator = childGenerator;
    if (child == null && childGenerator == null) {
      throw new IllegalArgumentException("Both child and childGenerator are null");
    }
    if (child != null) {
      addView(child.getView());
    }
    pageIndex = index;
    // ViewGroups skip their own drawing by default, so this turns that off.
    setWillNotDraw(false);
    // Used to turn the pixel size of a dirty rectangle into dp units in invalidateChildInParent.
    density = getResources().getDisplayMetrics().density;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Each child gets the same specs as this view, so children size to the same space.
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r - l;
    int height = b - t;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // Every child is placed at the origin and given this view's full width and height.
      child.layout(0, 0, width, height);
    }
  }

  public View getChild() {
    return page != null ? page.getView() : null;
  }

  public void drawPage(Canvas canvas) {
    // Needs a non-null page, so call ensurePage first; it draws the page's current sub-page.
    page.drawPage(canvas, page.getCurrentPage());
  }

  /** Whether this view is drawn and receives input */
  private boolean visible = true;

  /**
   * Returns true only when a page was just created and attached, which ViewSnapshot uses to decide
   * whether to re-measure.
   */
  public boolean ensurePage() {
    if (page == null) {
      page = childGenerator.createPage();
      addView(page.getView());
      return true;
    } else {
      return false;
    }
  }

  /**
   * Must be called on the UI thread.
   */
  public void setVisible(boolean visible) {
    // Throws when called from any thread other than the main looper's thread.
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      throw new RuntimeException("Wrong thread, setVisible must be called on the UI thread");
    }

    if (visible) {
      // Making the view visible creates the page even if the view was already visible.
      ensurePage();
    }
    // Redraws only when the flag actually changes.
    if (this.visible != visible) {
      this.visible = visible;
      invalidate();
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public void markDirty() {
    dirty = true;
  }

  @Override public boolean resolveFixed(boolean fixed) {
    return fixed;
  }

  @Override public boolean onActiveChanged(boolean active) {
    return active;
  }

  /**
   * Before Android O, this hook records child invalidations; on O and later,
   * onDescendantInvalidated does that work instead.
   */
  @Override public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      return super.invalidateChildInParent(location, dirty);

    boolean alreadyInvalidated = invalidated;
    final long time = System.currentTimeMillis();
    invalidated = true;
    lastInvalidateTime = time;
    // Converts to dp. For example, a 120×90 px rectangle at density 3 is 40×30 dp, an area of
    // 1200, which is above 1000 and so counts as a large update.
    final float width = dirty.width() / density, height = dirty.height() / density;
    if (width * height > 1000) {
      lastLargeInvalidateTime = time;
      pendingLargeUpdate = true;
    }

    // The parent must be a FlippingLayout, otherwise this cast throws ClassCastException.
    FlippingLayout feedView = (FlippingLayout) getParent();
    final ViewParent viewParent = super.invalidateChildInParent(location, dirty);
    // Only the first invalidation after the flag was cleared requests a render and marks the
    // renderer's page for this index.
    if(!alreadyInvalidated)
    {
      feedView.requestRender();
      FlipPage2 p = feedView.getRenderer().getPage(pageIndex);
      if(p != null)
        p.needsUpdate = true;
    }
    return viewParent;
  }

  @Override protected boolean dispatchHoverEvent(MotionEvent event) {
    return visible && super.dispatchHoverEvent(event);
  }

  @Override public boolean onHoverEvent(MotionEvent event) {
    return visible && super.onHoverEvent(event);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    return visible && super.dispatchTouchEvent(ev);
  }

  /**
   * A visible page reports a Z of 1; a hidden one falls back to the default value.
   */
  @Override public float getZ() {
    return visible ? 1f : super.getZ();
  }

  @Override public boolean isOpaque() {
    return visible;
  }

  @Override public void draw(Canvas canvas) {
    // Records whether this draw pass actually painted; hidden views draw nothing.
    wasVisible = visible;
    if (wasVisible) {
      super.draw(canvas);
    }
  }

  @Override public void onDescendantInvalidated(View child, View target) {
    super.onDescendantInvalidated(child, target);
    // No dirty rectangle is available here, so every descendant invalidation is treated as a large
    // update.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      boolean alreadyInvalidated = invalidated;
      final long time = System.currentTimeMillis();
      invalidated = true;
      lastInvalidateTime = lastLargeInvalidateTime = time;
      pendingLargeUpdate = true;

      FlippingLayout feedView = (FlippingLayout) getParent();
      if(!alreadyInvalidated)
      {
        feedView.requestRender();
        FlipPage2 p = feedView.getRenderer().getPage(pageIndex);
        if(p != null)
          p.needsUpdate = true;
      }
    }
  }
}
