/*
 * Wraps a plain Android view as a FlipPage with no sub-pages: sizes come from the view, and
 * drawing renders the whole view whatever page number is given.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/**
 * A FlipPage which renders a regular Android view
 */
public class ViewPage implements FlipPage {
  private View view;

  public ViewPage(View v) {
    view = v;
  }

  /**
   * There is only one page, so setting or advancing the page has no effect.
   */
  @Override public void setCurrentPage(int page) {
  }

  @Override public int getCurrentPage() {
    return 0;
  }

  @Override public int getPageCount() {
    return 0;
  }

  @Override public int getWidth() {
    return view.getWidth();
  }

  @Override public int getHeight() {
    return view.getHeight();
  }

  @Override public void drawPage(Canvas canvas, int page) {
    view.draw(canvas);
  }

  @Override public void setNextViewIndex(int page) {

  }

  @Override public View getView() {
    return view;
  }
}
