package flipboard.app.flipping;

import android.content.Context;
import android.util.SparseArray;
import android.widget.FrameLayout;

/**
 * The flipping view that hosts the {@link PageView}s of a feed and renders them as flippable pages.
 */
public abstract class FeedView extends FrameLayout {
  /** The pages rendered so far, by page index */
  public final PageCache pageCache = new PageCache();

  public FeedView(Context context) {
    super(context);
  }

  /** Asks for a new frame of the flipping surface to be drawn. */
  public abstract void requestRender();

  public static class PageCache {
    private final SparseArray<FlipPage2> pages = new SparseArray<>();

    public FlipPage2 getPage(int index) {
      return pages.get(index);
    }
  }
}
