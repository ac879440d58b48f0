/*
 * Backs a list of search results. Profile rows show an image, a name with a verification badge and
 * a description, while loading rows are a plain layout. Items are appended or cleared through the
 * public methods, and each of these logs and refreshes the list. Each item's feedType picks the
 * row type, which decides both which layout getView builds and whether the row can be tapped.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.model.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

import app.resources.DrawableResourceIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.ui.ImageManager;
import app.ui.SnackbarHelper;

/**
 * An adapter that accepts a list of profiles to display in a list.
 * Add and AddAll accept SearchResultItem to complete addition
 * functionality.
 */
public class SearchListAdapter extends BaseAdapter implements Filterable {
    /**
     * Order here is display order; positions index directly into this list.
     */
    private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
    private LayoutInflater inflater;
    private Context context;

    public SearchListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SearchResultItem item) {
        SnackbarHelper.log("SearchListAdapter:add_item");
        items.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<SearchResultItem> searchResultItems) {
        SnackbarHelper.log("SearchListAdapter:addAll_items");
        items.addAll(searchResultItems);
        notifyDataSetChanged();
    }

    public void clear() {
        SnackbarHelper.log("SearchListAdapter:clear");
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't stay attached to an item across an add or a clear.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a profile and 1 a loading row; -1 covers an out-of-range position or any other
        // feed type. The comparison ignores case.
        int size = items.size();
        if (position < size && !items.isEmpty()) {
            String feedType = items.get(position).feedType;

            if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                return 0;
            } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                return 1;
            }
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position returns convertView unchanged, which may be null.
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);
            if (getItemViewType(position) == 1) {
                final View loadingItem;

                // A recycled view is reused as it is, since the loading row has no data to bind.
                if (convertView == null) {
                    loadingItem = View.inflate(context, LayoutRes.loading_item_layout, null);
                } else {
                    loadingItem = convertView;
                }

                return loadingItem;
            } else {
                ViewHolder holder;
                View inflate;

                // Recycled rows carry their ViewHolder in the tag, which saves the findViewById
                // lookups done on the first inflate.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                    inflate = convertView;
                } else {
                    inflate = inflater.inflate(LayoutRes.search_result_layout, null);
                    holder = new ViewHolder();
                    holder.image = (ImageView) inflate.findViewById(IdRes.search_tip_profile_image);
                    holder.username = (UsernameTextView) inflate.findViewById(IdRes.search_tip_username);
                    holder.description = (FLStaticTextView) inflate.findViewById(IdRes.search_result_description);
                    inflate.setTag(holder);
                }

                // Without an image URL the default topic drawable is set directly, replacing
                // whatever image the recycled row held.
                if (item.imageURL != null) {
                    ImageManager.create(inflater.getContext())
                            .asBitmap()
                            .placeholder(DrawableResourceIds.topic_default)
                            .load(item.imageURL)
                            .into(holder.image);
                } else {
                    holder.image.setImageResource(DrawableResourceIds.topic_default);
                }

                holder.username.setText(item.title);
                holder.username.setVerifiedType(item.verifiedType);
                // A null description becomes empty text, clearing any text left from a recycled
                // row.
                holder.description.setText((item.description != null) ? item.description : "");
                return inflate;
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows can't be selected; every other position, out-of-range ones included, is
        // enabled.
        return (getItemViewType(position) != 1);
    }

    /**
     * Caches the three child views of a profile row, so binding needs no lookups.
     */
    static class ViewHolder {
        ImageView image;
        UsernameTextView username;
        flipboard.gui.FLStaticTextView description;
    }
}
