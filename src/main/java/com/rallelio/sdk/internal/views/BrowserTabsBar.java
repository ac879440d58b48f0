package com.rallelio.sdk.internal.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelio.sdk.internal.ButtonRepository;
import com.rallelio.sdk.internal.browser.CachedBrowserState;

import java.util.List;

/**
 * The bar of browser tabs along the bottom of a screen: one tab for each browser the user left, with the partner's
 * name (a tap opens the browser again) and a close button.
 */
public class BrowserTabsBar extends LinearLayout {

    /** Told of the taps on the tabs. */
    public interface OnTabClickedListener {
        void onTabClicked(View v, CachedBrowserState browserState);

        void onTabClosed(CachedBrowserState browserState);
    }

    private OnTabClickedListener listener;

    public BrowserTabsBar(Context context, ButtonRepository repository) {
        super(context);
        setOrientation(HORIZONTAL);
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setListener(OnTabClickedListener listener) {
        this.listener = listener;
    }

    /** Shows a tab for each of the states, in their order; the bar hides while there is none. */
    public void setTabs(List<CachedBrowserState> browserStates) {
        removeAllViews();
        for (final CachedBrowserState browserState : browserStates) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(HORIZONTAL);

            TextView name = new TextView(getContext());
            name.setText(browserState.getBrandName());
            name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTabClicked(v, browserState);
                    }
                }
            });
            tab.addView(name);

            TextView close = new TextView(getContext());
            close.setText("\u00d7");
            close.setContentDescription("Close");
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTabClosed(browserState);
                    }
                }
            });
            tab.addView(close);

            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setVisibility(browserStates.isEmpty() ? GONE : VISIBLE);
    }

    /** Lifts the bar {@code bottomMargin} dp off the bottom of the screen (over a bottom bar of the screen's own). */
    public void setBottomMargin(int bottomMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.bottomMargin = Math.round(bottomMargin * getResources().getDisplayMetrics().density);
        setLayoutParams(params);
    }
}
