/*
 * Measures a RecyclerView whose size is not fixed in both dimensions by measuring items one by one
 * and summing them along the orientation, stopping once the offered size is filled. Each item is
 * fetched from the recycler, measured with padding, margins and decorations, written into the
 * shared childSize array and recycled. When both specs are EXACTLY it uses the default measuring
 * instead. childSize starts from a default estimate, keeps the last measured item, and is reset
 * when the orientation changes.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * LinearLayoutManager that measures its children itself so that it can wrap its content.
 */
public class FixedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Width and height of the last measured item; when an item cannot be fetched or is skipped,
     * the previous values are counted for it.
     */
    private final int[] childSize = new int[2];
    private boolean skipMeasure;
    private int overScrollMode = 0;
    private final Rect decorRect = new Rect();
    private final RecyclerView recyclerView = null;

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Seeds an estimate only while nothing has been measured: 100 px along the scroll axis and the
     * full cross size, e.g. vertical with width 720 gives 720x100.
     */
    private void setDefaultChildSize(int measuredWidth, int measuredHeight, boolean orientationIsVertical) {
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (orientationIsVertical) {
                childSize[0] = measuredWidth;
                childSize[1] = 100;
            } else {
                childSize[0] = 100;
                childSize[1] = measuredHeight;
            }
        }
    }

    /**
     * Cleared for good after the first reflection failure, so later calls skip the lookup; the
     * looked-up Field is cached in the static below.
     */
    private static boolean fieldAccessEnabled = true;
    private static Field insetsDirtyField;

    /**
     * Sets the private mInsetsDirty flag on the item's layout params so that the decoration insets
     * are computed afresh for this view instead of reused.
     */
    private static void forceInsetsDirty(RecyclerView.LayoutParams itemParams) {
        if (!fieldAccessEnabled) {
            return;
        }
        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }
            insetsDirtyField.set(itemParams, Boolean.TRUE);
        } catch (NoSuchFieldException e) {
            disableFieldAccess();
        } catch (IllegalAccessException e) {
            disableFieldAccess();
        }
    }

    private static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * Returns without touching into if the recycler cannot supply position j. Specs subtract
     * padding, margins and decorations from the parent size; the recorded size adds margins to the
     * decorated size, e.g. a 200 px decorated item with 8 px top and bottom margins records 216.
     */
    private void measureChild(RecyclerView.Recycler recycler, int j, int widthMeasureSpec, int heightMeasureSpec, int[] into) {
        View view;
        RecyclerView.LayoutParams lp;
        try {
            view = recycler.getViewForPosition(j);
        } catch (IndexOutOfBoundsException e) {
            return;
        }

        lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = lp.leftMargin + lp.rightMargin;
        final int vMargin = lp.topMargin + lp.bottomMargin;
        forceInsetsDirty(lp);
        calculateItemDecorationsForChild(view, decorRect);
        final int hDecoration = getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        final int vDecoration = getTopDecorationHeight(view) + getBottomDecorationHeight(view);

        final int childWidthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthMeasureSpec,
                hPadding + hMargin + hDecoration, lp.width, canScrollHorizontally());
        final int childHeightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightMeasureSpec,
                vPadding + vMargin + vDecoration, lp.height, canScrollVertically());
        view.measure(childWidthSpec, childHeightSpec);
        into[0] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
        into[1] = getDecoratedMeasuredHeight(view) + lp.bottomMargin + lp.topMargin;
        // Marked dirty again, so the params are left dirty when the view goes back to the
        // recycler.
        forceInsetsDirty(lp);
        recycler.recycleView(view);
    }

    private static void disableFieldAccess() {
        fieldAccessEnabled = false;
    }

    private void onChildSkipped(int childIndex) {
        // intentionally empty
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        // An UNSPECIFIED axis has no bound, so the loop never stops early on it.
        final boolean hasWidthSpec = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightSpec = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode ==  View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;

        // Children are measured unconstrained along the scrolling axis.
        final int unspecified = unspecifiedMeasureSpec();

        // Both dimensions are fixed, so the default measuring applies.
        if (exactWidth && exactHeight) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        final boolean vertical = getOrientation() == VERTICAL;
        setDefaultChildSize(widthSize, heightSize, vertical);

        // Add up the child sizes along the orientation until the available space is filled.
        recycler.clear();
        // Items at or past the state's item count are not measured and add the last recorded size
        // instead.
        final int preLayoutCount = state.getItemCount();
        final int itemCount = getItemCount();
        int width = 0;
        int height = 0;
        for (int i = 0; i < itemCount; i++) {
            if (vertical) {
                if (!skipMeasure) {
                    if (i < preLayoutCount) {
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        onChildSkipped(i);
                    }

                }
                height += childSize[1];
                if (i == 0) {
                    // The cross size comes from the first item only.
                    width = childSize[0];
                }
                // e.g. vertical under AT_MOST 500 with 200 px items: after three items height is
                // 600 and the loop stops.
                if (hasHeightSpec && height >= heightSize) {
                    break;
                }
            } else {
                if (!skipMeasure) {
                    if (i < preLayoutCount) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        onChildSkipped(i);
                    }
                }
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
                if (hasWidthSpec && width >= widthSize) {
                    break;
                }
            }
        }

        // An exact side keeps the spec size; otherwise padding is added and the total is capped by
        // a bounded spec, e.g. 600 plus 16 padding under AT_MOST 500 gives 500.
        if (exactWidth) {
            width = widthSize;
        } else {
            width += getPaddingLeft() + getPaddingRight();
            if (hasWidthSpec) {
                width = Math.min(width, widthSize);
            }
        }

        if (exactHeight) {
            height = heightSize;
        } else {
            height += getPaddingTop() + getPaddingBottom();
            if (hasHeightSpec) {
                height = Math.min(height, heightSize);
            }
        }

        setMeasuredDimension(width, height);

        if (recyclerView != null && overScrollMode == RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            boolean fits = (vertical && (!hasHeightSpec || height < heightSize)) ||
                    (!vertical && (!hasWidthSpec || width < widthSize));
            // no over-scrolling when the content fits
            recyclerView.setOverScrollMode(fits ? RecyclerView.OVER_SCROLL_NEVER : RecyclerView.OVER_SCROLL_ALWAYS);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // LinearLayoutManager's constructor calls setOrientation before this class's fields are
        // set, so childSize is still null then. A real change clears the estimate so it is seeded
        // again for the new axis.
        if (childSize != null) {
            if (getOrientation() != orientation) {
                childSize[0] = 0;
                childSize[1] = 0;
            }
        }
        super.setOrientation(orientation);
    }
}
