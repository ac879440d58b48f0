/*
 * Feeds a RecyclerView the suggestion rows for a query followed by one footer row, with no header,
 * so the row count is the list size plus one. The footer position gets view type 0 and id 0, and
 * the other rows get type 1 and their suggestion's id. Suggestion rows are bound and highlighted
 * as in SearchAdapter.bindItem, but without the header offset. The footer content depends on the
 * SEARCH_FOOTER flag and on whether the list is empty: with the flag on, it shows either a message
 * built from the query or a progress view with a fixed text; with the flag off, it shows a status
 * text only for an empty list.
 */
package app.search.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ae.FeatureFlags;
import ae.SuggestionItem;

import cf.ColorResolver;

import fa.AttrIds;
import fa.StringIds;
import fa.ViewBindings;
import fa.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ze.TextNormalizer;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The query is read only when the footer is bound for an empty list; items must be non-null
     * because getItemCount reads its size without a check.
     */
    public SearchResultsAdapter(String query, List<SuggestionItem> items, View.OnClickListener itemClickListener, View.OnClickListener footerClickListener) {
        this.query = query;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.footerClickListener = footerClickListener;
    }
    private View.OnClickListener itemClickListener;
    private View.OnClickListener footerClickListener;
    private final String query;
    /**
     * Type for suggestion rows; the footer uses the literal 0, which onCreateViewHolder tests for.
     */
    private final int itemViewType = 1;
    /**
     * Returns the first item whose id equals the given id, or null for a null list or no match;
     * item ids must be non-null.
     */
    public SuggestionItem findItem(String id)
    {
        if (null!=this.items) {
            for (SuggestionItem item:this.items) {
                if (item.id.equals(id)) return item;
            }
        }
        return null;
    }
    private List<SuggestionItem> items;
    /**
     * Position maps straight to items because there is no header row.
     */
    private void bindItem(ItemHolder holder, int position)
    {
        // grab suggestion at that position and set that text
        SuggestionItem item = this.items.get(position);
        List<String> queryTerms = item.queryTerms;
        String text = item.text;
        if (queryTerms!=null&&queryTerms.size()>0) {
            // The highlight colour is resolved from the theme on each bind.
            int hilightColor = ColorResolver.resolve(holder.textView.getContext(), AttrIds.searchHighlightColor);
            Spannable wordToSpan = new SpannableString(text);
            if (text.equals(TextNormalizer.normalize(text))) {
                String lw = text.toLowerCase();
                for(String term:queryTerms)
                {
                    // Terms under 3 characters are skipped. Matches never overlap, because each
                    // search restarts at the end of the last match: "aaa" in "aaaaaa" is marked at
                    // 0 and 3.
                    if (term.length()>=3) {
                        // find all terms
                        for (int where = TextUtils.indexOf(lw, term, 0); where >= 0; where = TextUtils.indexOf(lw, term, where + term.length()))
                            wordToSpan.setSpan(new BackgroundColorSpan(hilightColor), where, where + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            } else {
                // normalize each character, remembering its index in the original text
                int length = text.length();
                StringBuilder normalizedText = new StringBuilder();
                // origin.get(i) holds the original index that produced normalized character i.
                ArrayList<Integer>origin = new ArrayList<>();

                // A character can normalize to several characters or none, so normalized positions
                // can run ahead of or behind the original ones.
                for (int j = 0; j < length; j++) {
                    String c = String.valueOf(text.charAt(j));
                    c = TextNormalizer.normalize(c);
                    for (int k = 0; k < c.length(); k++) {
                        normalizedText.append(c.charAt(k));
                        origin.add(j);
                    }
                }

                String lw = normalizedText.toString().toLowerCase();
                for(String term:queryTerms)
                {
                    term = term.toLowerCase();
                    // Each match is mapped back from origin[where] through origin[where+len-1]+1,
                    // so the span covers every original character that fed the match.
                    if (term.length()>=3) {
                        // find all terms
                        for (int where = TextUtils.indexOf(lw, term, 0); where >= 0; where = TextUtils.indexOf(lw, term, where + term.length()))
                            wordToSpan.setSpan(new BackgroundColorSpan(hilightColor), origin.get(where), origin.get(where+term.length()-1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            holder.textView.setText(wordToSpan);
        }
        else {
            holder.textView.setText(text);
        }
        // Reset on each bind so a recycled row carries the current suggestion's id.
        holder.textView.setOnClickListener(itemClickListener);
        holder.textView.setTag(item.id);
    }
    /**
     * The footer has three states. With the flag on and the list empty, it shows the query message
     * and hides progress. With the flag on and suggestions present, it shows progress and the
     * fixed text. With the flag off, the container is hidden and the status text shows only for an
     * empty list.
     */
    private void bindFooter(FooterHolder holder)
    {
        // show either matched results or "no items"
        Context context = holder.actionButton.getContext();
        String noResults = context.getResources().getString(StringIds.search_footer_more);
        String oneMoreText = context.getResources().getString(StringIds.search_footer_query);
        if (FeatureFlags.isEnabled(FeatureFlags.Feature.SEARCH_FOOTER)) {
            // A count of 1 means only the footer row exists, so the suggestion list is empty.
            if (this.getItemCount() == 1 ) {
                // replaceFirst swaps the first "query" for a space and the query in double quotes,
                // so cat gives  "cat". quoteReplacement stops a $ or \ in the query from being
                // read as a group reference.
                String thingToSearch = oneMoreText.replaceFirst("query", Matcher.quoteReplacement(" \"" + query + "\""));
                holder.textView.setText(thingToSearch);
                holder.progressView.setVisibility(View.GONE);
            } else {
                holder.progressView.setVisibility(View.VISIBLE);
                holder.textView.setText(noResults);
            }
            // The status text is hidden whenever the flag is on, whether or not the list is empty.
            holder.container.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(footerClickListener);
        } else {
            // No listener is attached in this branch.
            holder.container.setVisibility(View.GONE);
            if (this.getItemCount() == 1 )
                holder.statusText.setVisibility(View.VISIBLE);
            else
                holder.statusText.setVisibility(View.GONE);
        }
    }
    /**
     * Fixed at one column.
     */
    public int getColumnCount()
    {
        return 1;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Each cast matches the holder created for this position's type, because the footer
        // position always yields type 0.
        if (this.isFooterPosition(position)) {
            this.bindFooter((FooterHolder)holder);
        } else {
            bindItem((ItemHolder) holder, position);
        }
    }
    private boolean isFooterPosition(int position)
    {
        return (position==(this.getItemCount()-1));
    }

    @Override
    public long getItemId(int position)
    {
        // The footer row's stable id is 0.
        if (this.isFooterPosition(position))
        {
            return 0;
        }
        return Long.valueOf(this.items.get(position).id);
    }
    @Override
    public int getItemViewType(int position)
    {
        if (this.isFooterPosition(position))
        {
            return 0;
        }
        return itemViewType;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the footer position produces type 0; every other type becomes a suggestion row.
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout tv = (LinearLayout) inflater.inflate(fa.ViewBindings.search_results_footer, parent, false);
            return new FooterHolder(tv);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TextView tv = (TextView) inflater.inflate(fa.ViewBindings.suggestion_row, parent,false);
        return new ItemHolder(tv);
    }
    // one extra row for the footer
    @Override
    public int getItemCount() {
        // An empty list still yields one row, the footer, which bindFooter treats as the
        // no-results case.
        return this.items.size()+1;
    }

    /**
     * Unlike SearchAdapter's footer, every part here, including the container, is a child looked
     * up by id under the inflated root.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;
        TextView textView;
        Button actionButton;
        TextView statusText;
        View progressView;
        FooterHolder(LinearLayout view)
        {
            super(view);
            this.container = (LinearLayout)view.findViewById(ViewIds.footer_container);
            this.textView = (TextView)view.findViewById(ViewIds.footer_text);
            this.actionButton = (Button)view.findViewById(ViewIds.footer_button);
            this.statusText = (TextView)view.findViewById(ViewIds.no_results_text);
            this.progressView = view.findViewById(ViewIds.footer_progress);
        }
    }
    // inner class
    private static class ItemHolder extends RecyclerView.ViewHolder{
        // build as a textview so we can modify what it looks like
        TextView textView;
        // pointer to textview
        // ability to change what it shows
        public ItemHolder(TextView v){
            super(v);
            this.textView = v;
        }
    }
}
