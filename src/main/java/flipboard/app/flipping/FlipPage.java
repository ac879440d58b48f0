package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A page that can be flipped: a view that draws itself, one of its sub-pages at a time, into a canvas.
 */
public interface FlipPage {
  void setCurrentPage(int page);

  int getCurrentPage();

  int getPageCount();

  int getWidth();

  int getHeight();

  void drawPage(Canvas canvas, int page);

  void setNextViewIndex(int page);

  View getView();

  /** The page became the one shown ([active]) or stopped being it; gives back whether it is active. */
  default boolean setActive(boolean active) {
    return active;
  }

  /** The page is on screen after a flip. */
  default void onPageShown() {}

  /** The page was flipped away after [pageTimeMs] on screen. */
  default void onPageLeave(long pageTimeMs) {}
}
