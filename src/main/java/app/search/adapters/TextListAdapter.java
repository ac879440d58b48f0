package app.search.adapters;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fa.ViewBindings;

import java.util.List;

import qe.TextItem;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextHolder> {

    private List<TextItem> items;
    private View.OnClickListener clickListener;

    public TextListAdapter(List<TextItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(TextHolder holder, int position) {
        TextItem item = this.items.get(position);

        // set title text
        String displayedText; // text being put in the textview
        // A resource id of 0 means none, so the item's plain text is used instead.
        if (item.getResId() != 0) { // is text resource established
            Resources res = holder.textView.getResources();
            displayedText = res.getString(item.getResId()); // set displayed text to resource text (finding according to resource Id)
        } else {
            displayedText = item.getText(); // else use default text
        }
        holder.textView.setText(displayedText); // put the text in the holder textview
        // The tag holds the bound position, not an id. It stays stale until the row is bound again
        // after the list changes.
        holder.textView.setTag(position);
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // create simple view holder
        TextView tv = (TextView) inflater.inflate(fa.ViewBindings.text_row, parent, false);
        // Set once when the view is created; the listener tells rows apart by the position tag.
        tv.setOnClickListener(clickListener);
        return new TextHolder(tv);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    protected static class TextHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public TextHolder(TextView v) {
            super(v);
            this.textView = v;
        }
    }
}
