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
}
