// Stand-in for Flipboard's bottomsheet library (not served here): a FrameLayout that shows its content view and, over it, a sheet view peeked or expanded from the bottom, without animations.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The first child is the content view. {@link #showWithSheetView} adds the sheet view at the bottom, over a
 * scrim that dims the content (when asked to) and dismisses the sheet when tapped above it.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PEEKED,
        EXPANDED
    }

    /** Told when the sheet is shown, peeked, expanded or hidden. */
    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private final Set<OnSheetStateChangeListener> stateChangeListeners = new CopyOnWriteArraySet<>();
    private final Set<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArraySet<>();
    private final View scrim;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private ViewTransformer defaultViewTransformer;
    private State state = State.HIDDEN;
    private float peekSheetTranslation;
    private boolean shouldDimContentView;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrim = new View(context);
        scrim.setBackgroundColor(Color.BLACK);
        scrim.setOnTouchListener(this::onScrimTouch);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, defaultViewTransformer);
    }

    /**
     * Shows [sheetView] in place of any sheet already shown: peeked when a peek translation is set, else expanded;
     * [viewTransformer] changes the content view as the sheet moves.
     */
    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams sheetParams = params == null
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : (LayoutParams) generateLayoutParams(params);
        if (sheetParams.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            sheetParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheetView, sheetParams);
        setState(peekSheetTranslation > 0f ? State.PEEKED : State.EXPANDED);
    }

    /** Shows all of the sheet. */
    public void expandSheet() {
        if (sheetView != null) {
            setState(State.EXPANDED);
        }
    }

    /** Shows the sheet down to its peeked height. */
    public void peekSheet() {
        if (sheetView != null) {
            setState(State.PEEKED);
        }
    }

    /** Hides the sheet and removes it, telling the dismissed listeners. */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        // The library animates the sheet down before removing it. This stub removes it at once, so
        // the state and dismissed listeners are told before this method returns.
        applyTranslation(0f, sheetView.getHeight());
        removeView(sheetView);
        removeView(scrim);
        sheetView = null;
        viewTransformer = null;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : dismissedListeners) {
            listener.onDismissed(this);
        }
    }

    /** The sheet view shown, or null when no sheet is shown. */
    public View getSheetView() {
        return sheetView;
    }

    /** How much of the sheet shows when it is peeked; 0 shows sheets expanded. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        requestLayout();
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        requestLayout();
    }

    /** The transformer used for sheets shown without one. */
    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null) {
            float sheetHeight = sheetView.getHeight();
            float shown = state == State.PEEKED ? Math.min(peekSheetTranslation, sheetHeight) : sheetHeight;
            applyTranslation(shown, sheetHeight);
        }
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        requestLayout();
        for (OnSheetStateChangeListener listener : stateChangeListeners) {
            listener.onSheetStateChanged(newState);
        }
    }

    /** Puts the sheet [shown] px above the bottom edge and has the content follow. */
    private void applyTranslation(float shown, float sheetHeight) {
        sheetView.setTranslationY(sheetHeight - shown);
        float peeked = Math.min(peekSheetTranslation, sheetHeight);
        View contentView = getChildAt(0);
        float dimAlpha = 0f;
        if (contentView != null && contentView != scrim && contentView != sheetView) {
            if (viewTransformer != null) {
                viewTransformer.transformView(shown, sheetHeight, peeked, this, contentView);
                dimAlpha = viewTransformer.getDimAlpha(shown, sheetHeight, peeked, this, contentView);
            } else {
                dimAlpha = BaseViewTransformer.dimAlphaFor(shown, sheetHeight);
            }
        }
        scrim.setAlpha(shouldDimContentView ? dimAlpha : 0f);
    }

    /** A tap above the sheet dismisses it; touches never reach the content while a sheet shows. */
    private boolean onScrimTouch(View view, MotionEvent event) {
        // The library also lets the user drag the sheet between peeked and expanded. This stub
        // only reacts to a tap above the sheet.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && sheetView != null && event.getY() < sheetView.getY()) {
            dismissSheet();
        }
        return true;
    }
}
