/*
 * Draws pages or views into one reused bitmap through a canvas and exposes the pixels as a byte
 * buffer. When reflection reaches Bitmap's mBuffer, the pixels array shares the bitmap's own
 * storage and reflects drawing directly. Otherwise each draw is followed by a copy into a separate
 * buffer. Width and height record the size of the last drawn content, which can be smaller than
 * the bitmap, as canFit shows.
 */
package flipboard.app.flipping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Simple view-to-bitmap rendering.
 */
public class ViewSnapshot {
  private final Bitmap bitmap;
  private final Canvas canvas;
  private byte[] pixels;
  /** Reference to Bitmap's private mBuffer field, or null when it is not accessible **/
  private static Field bufferField;
  private ByteBuffer buffer;
  private int clearColor;

  static {
    // Looked up once when the class loads; if the field does not exist, bufferField stays null and
    // the copy path is used.
    try {
      bufferField = Bitmap.class.getDeclaredField("mBuffer");
      bufferField.setAccessible(true);
    } catch (NoSuchFieldException ignored) {
    }
  }

  private int width, height;

  ViewSnapshot(Bitmap bitmap, int clearColor) {
    this.bitmap = bitmap;
    canvas = new Canvas(bitmap);
    this.clearColor = clearColor;
    if (bufferField != null) {
      try {
        // Gives direct access to the bitmap's storage, so readPixels has nothing to copy.
        pixels = (byte[]) bufferField.get(bitmap);
      } catch (IllegalAccessException ignored) {
        // Something went wrong while trying to access the bitmap buffer, fall back to slow method
        bufferField = null;
        buffer = ByteBuffer.allocate(bitmap.getByteCount());
      }
    } else {
      buffer = ByteBuffer.allocate(bitmap.getByteCount());
    }
  }

  private void readPixels() {
    if (bufferField == null) {
      ((Buffer) buffer).rewind();
      bitmap.copyPixelsToBuffer(buffer);
      pixels = buffer.array();
    }

  }

  public void render(FlipPage page, int clip) {
    width = page.getWidth();
    height = page.getHeight();
    page.drawPage(canvas, clip);
    readPixels();
  }

  void drawView(View view, int width, int height) {
    this.width = width;
    this.height = height;
    // TODO: render background?
    if (view.getBackground() == null) {
      bitmap.eraseColor(clearColor);
    }
    int count = canvas.save();
    // is this ever needed?
    if ((view.getScrollX() | view.getScrollY()) != 0) {
      canvas.translate(-view.getScrollX(), -view.getScrollY());
    }
    if (view instanceof PageView) {
      PageView pageView = (PageView) view;
      // A page created just now has not been measured, so it is measured and laid out at the
      // view's current measured size before drawing.
      if (pageView.ensurePage()) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
      }
      pageView.drawPage(canvas);
    } else {
      view.draw(canvas);
    }
    // Undoes the scroll translation, so later draws start from an untransformed canvas.
    canvas.restoreToCount(count);
    readPixels();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public Bitmap getTransformedBitmap(Matrix matrix) {
    // Copies only the width×height area of the last draw, with the matrix applied and filtering
    // on.
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  public ByteBuffer getPixelBuffer() {
    // Wraps the array without copying, and returns null when no pixels have been read.
    return pixels != null ? ByteBuffer.wrap(pixels) : null;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  /**
   * True when the reused bitmap is at least as large as the requested size.
   */
  public boolean canFit(int width, int height) {
    return bitmap.getWidth() >= width && bitmap.getHeight() >= height;
  }
}
