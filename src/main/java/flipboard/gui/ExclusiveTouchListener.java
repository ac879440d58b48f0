package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

/**
 * <p/>
 * Composite {@link View.OnTouchListener listener} strategy that only allows one of the delegates
 * to have control of any given touch stream, once one is committed to that stream the rest are sent
 * cancellation events and no more events are sent to the ignored listeners.
 * <p/>
 * If another {@link MotionEvent} stream started before the previous one completed, it is re-evaluated
 * and can be claimed by a different {@link View.OnTouchListener listener}.
 */
public class ExclusiveTouchListener implements View.OnTouchListener {
    private View.OnTouchListener[] listeners;
    private View.OnTouchListener active;

    public ExclusiveTouchListener(View.OnTouchListener... delegates) {
        this.listeners = delegates;
    }

    private void dispatchCancel(View view, MotionEvent event) {
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        for (View.OnTouchListener listener : listeners) {
            if (listener != active) {
                listener.onTouch(view, cancel);
            }
        }
        cancel.recycle();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            active = null;
        }
        if (active == null) {
            for (View.OnTouchListener listener : listeners) {
                if (listener.onTouch(view, event)) {
                    active = listener;
                    dispatchCancel(view, event);
                    break;
                }
            }
        } else {
            active.onTouch(view, event);
        }
        return active != null;
    }

}
