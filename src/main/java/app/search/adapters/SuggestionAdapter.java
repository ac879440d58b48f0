package app.search.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ae.SuggestionItem;

import androidx.recyclerview.widget.RecyclerView;

import fa.ViewBindings;

import java.util.List;

// Adapter that displays a list of suggestions as text rows
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {
    // suggestions to display
    private List<SuggestionItem> items;
    // click listener attached to every row
    private View.OnClickListener clickListener;

    /**
     * Both arguments are kept as given; items must be non-null before the adapter is counted.
     */
    public SuggestionAdapter(List<SuggestionItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(SuggestionAdapter.SuggestionHolder holder, int position) {
        // grab suggestion at that position and set that text
        SuggestionItem item = this.items.get(position);
        // display the text from SuggestionItem
        holder.textView.setText(item.text);
        // item id as tag
        //  allows retrieving of the specific item
        holder.textView.setTag(item.id);
    }

    @Override
    public SuggestionAdapter.SuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // define what the user is seeing (textview)

        TextView tv = (TextView) inflater.inflate(fa.ViewBindings.suggestion_row, parent, false);
        // The listener is attached once per created view, so recycled rows keep it. Bind only
        // swaps the text and tag.
        tv.setOnClickListener(clickListener);
        // instance of the suggestion holder
        return new SuggestionAdapter.SuggestionHolder(tv);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }


    protected static class SuggestionHolder extends RecyclerView.ViewHolder {
        // build as a textview so we can modify what it looks like
        TextView textView;
        // pointer to textview
        // ability to change what it shows
        public SuggestionHolder(TextView v) {
            super(v);
            this.textView = v;
        }
    }
}
