/*
 * Pages through a list of items as media views. Subclasses map each item to an image through
 * toImage, and each page's view is built, loaded and recorded by position, then removed again when
 * the pager destroys it.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

import app.resources.ColorRes;
import app.ui.ImageManager;

public abstract class ImagePagerAdapter<T> extends PagerAdapter {
    private final List<T> items = new ArrayList<>();
    private SparseArray<View> views = new SparseArray<View>();

    public ImagePagerAdapter(List<T> items) {
        setItems(items);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Views are recorded by position, so this clears the same slot that instantiateItem
        // filled.
        views.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    private T getItem(int position) {
        return items.get(position);
    }

    /**
     * The caller's elements are copied into the adapter's own list, so later changes to the
     * caller's list don't reach it.
     */
    private void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the view itself, so an identity
        // comparison is enough.
        return view == object;
    }

    public abstract Image toImage(T t);

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        final T item = getItem(position);
        FLMediaView view = new FLMediaView(container.getContext());
        view.setBackgroundResource(ColorRes.media_background);

        ImageManager.create(container.getContext()).load(toImage(item))
                .into(view);

        views.put(position, view);
        container.addView(view);
        return view;
    }
}
