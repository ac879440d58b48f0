/*
 * Shows each tag as one text row that uses the suggestion-row layout, binding its title as the
 * text and its id as the view tag. Rows get one shared click listener when they are created, and
 * the handler can read the id back from the clicked view's tag.
 */
package app.search.adapters;

import ae.TagItem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fa.ViewBindings;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagHolder> {

    private List<TagItem> items;
    private View.OnClickListener clickListener;

    /**
     * The list is kept as given; it must be non-null because getItemCount reads its size.
     */
    public TagAdapter(List<TagItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(TagHolder holder, int position) {
        // Title and tag are set on every bind, so a recycled row never shows or reports a previous
        // tag.
        TagItem item = this.items.get(position);

        // set title text
        holder.textView.setText(item.getTitle());
        holder.textView.setTag(item.getId()); // put the TagItem id as the holder textviews tag
    }

    @Override
    public TagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // create simple view holder
        TextView tv = (TextView) inflater.inflate(fa.ViewBindings.suggestion_row, parent, false);
        // The listener is set once per created view rather than per bind, since it does not depend
        // on the item.
        tv.setOnClickListener(clickListener);
        return new TagHolder(tv);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    protected static class TagHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TagHolder(TextView v) {
            super(v);
            this.textView = v;
        }
    }
}
