/*
 * Feeds a RecyclerView a header row at position 0, one text row per suggestion, and a footer row
 * at the last position, so the row count is the list size plus two. View types and stable ids are
 * chosen purely by position, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * binds only footer and suggestion rows. Suggestion rows highlight every occurrence of each query
 * term of three or more characters, and they map matches found in normalized text back to offsets
 * in the original text. Each suggestion row carries its suggestion id as a tag, which findItem can
 * match.
 */
package app.search.adapters;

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
import fa.ViewIds;
import fa.ViewBindings;

import java.util.ArrayList;
import java.util.List;

import ze.TextNormalizer;

// Object that controls what is displayed: a header row, the suggestions and a footer row
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // suggestions to display
    private List<SuggestionItem> items;
    // listener for when you select an item
    private View.OnClickListener itemClickListener;
    /**
     * Attached to the footer's action button only while the SEARCH_FOOTER flag is on.
     */
    private View.OnClickListener footerClickListener;
    /**
     * The list is kept as given, not copied; it must be non-null because getItemCount calls size
     * on it without a check.
     */
    public SearchAdapter(List<SuggestionItem> items, View.OnClickListener itemClickListener, View.OnClickListener footerClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.footerClickListener = footerClickListener;
    }
    /**
     * Linear scan that returns the first item whose id equals the given id, or null when the list
     * is null or nothing matches; item ids must be non-null since equals is called on them.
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
    /**
     * The footer is always at size + 1, so with an empty list it sits at position 1, right after
     * the header.
     */
    private boolean isFooterPosition(int position)
    {
        return position == (getItemCount()-1);
    }
    // header row and footer row around the items
    @Override
    public int getItemCount() {
        // Header at 0 and footer at size + 1; an empty list still yields 2 rows.
        return this.items.size()+2;
    }
    /**
     * Fixed ids for the two non-suggestion rows; suggestion rows take their id from the suggestion
     * instead.
     */
    private static final long EMPTY_ID = 1;
    private static final long FOOTER_ID = 2;
    @Override
    public long getItemId(int position)
    {
        // Position 0 is checked first and can never be the footer, because the count is at least
        // 2.
        if (position == 0) {
            return EMPTY_ID;
        }
        if (isFooterPosition(position))
        {
            return FOOTER_ID;
        }
        // Suggestions are shifted by one for the header, so position 3 reads items[2].
        SuggestionItem item = this.items.get(position-1);
        return Long.valueOf(item.id);
    }
    /**
     * Header, footer and suggestion-row types, returned by getItemViewType and checked in
     * onCreateViewHolder.
     */
    private static final int EMPTY_TYPE = 1;
    private static final int FOOTER_TYPE = 2;
    private static final int ITEM_TYPE = 3;
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            return EMPTY_TYPE;
        }
        if (isFooterPosition(position))
        {
            return FOOTER_TYPE;
        }
        return ITEM_TYPE;
    }

    /**
     * The header's TextView is never bound, so it shows whatever the inflated layout sets.
     */
    protected static class EmptyHolder extends RecyclerView.ViewHolder
    {
        public EmptyHolder(TextView view)
        {
            super(view);
        }
    }
    /**
     * The container is the inflated root itself, and the button is looked up by id inside it.
     */
    protected static class FooterHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;
        Button actionButton;
        public FooterHolder(LinearLayout view)
        {
            super(view);
            this.container = view;
            this.actionButton = (Button)view.findViewById(ViewIds.footer_action_button);
        }
    }
    protected static class ItemHolder extends RecyclerView.ViewHolder {
        // build as a textview so we can modify what it looks like
        TextView textView;
        // pointer to textview
        // ability to change what it shows
        public ItemHolder(TextView v) {
            super(v);
            this.textView = v;
        }
    }

    /**
     * Visibility is set on every bind, so a recycled footer follows the current flag; when the
     * flag is off no listener is attached.
     */
    private void bindFooter(FooterHolder holder)
    {
        if (FeatureFlags.isEnabled(FeatureFlags.Feature.SEARCH_FOOTER)) {
            holder.container.setVisibility(View.VISIBLE);
            holder.actionButton.setOnClickListener(footerClickListener);
        } else {
            holder.container.setVisibility(View.GONE);
        }
    }
    /**
     * Sets the row text with background spans on matching query terms. If the text equals its
     * normalized form, terms are searched in its lower-cased copy directly. Otherwise each
     * character is normalized on its own, and origin records which original index produced each
     * normalized character, so spans can be placed on the original text.
     */
    private void bindItem(ItemHolder holder, int position)
    {
        // grab suggestion at that position and set that text
        SuggestionItem item = this.items.get(position-1);
        List<String> queryTerms = item.queryTerms;
        String text = item.text;
        if (queryTerms!=null&&queryTerms.size()>0) {
            // The highlight colour is resolved from the theme attribute on each bind.
            int highlightColor = ColorResolver.resolve(holder.textView.getContext(), AttrIds.searchHighlightColor);
            Spannable wordToSpan = new SpannableString(text);
            if (text.equals(TextNormalizer.normalize(text))) {
                String lw = text.toLowerCase();
                for(String term:queryTerms)
                {
                    // Terms shorter than 3 characters are never highlighted. Each search resumes
                    // at the end of the previous match, so matches never overlap: "aaa" in
                    // "aaaaaa" gives spans at 0 and 3 only.
                    if (term.length()>=3) {
                        // find all terms
                        for (int where = TextUtils.indexOf(lw, term, 0); where >= 0; where = TextUtils.indexOf(lw, term, where + term.length()))
                            wordToSpan.setSpan(new BackgroundColorSpan(highlightColor), where, where + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }
                }
            } else {
                // normalize each character, remembering its index in the original text
                int length = text.length();
                // origin.get(i) is the index in text of the character that produced normalized
                // character i.
                StringBuilder normalizedText = new StringBuilder();
                ArrayList<Integer>origin = new ArrayList<>();

                // One character may normalize to zero, one or several characters. For example, if
                // text[2] becomes two characters, normalized positions 2 and 3 both map to 2, and
                // every later position moves up by one.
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
                    // A match at normalized [where, where+len) becomes the span from origin[where]
                    // to origin[where+len-1]+1. For example, if normalized positions 5, 6 and 7
                    // map to 4, 4 and 5, a 3-character match at 5 spans original 4 to 6.
                    if (term.length()>=3) {
                        // find all terms
                        for (int where = TextUtils.indexOf(lw, term, 0); where >= 0; where = TextUtils.indexOf(lw, term, where + term.length()))
                            wordToSpan.setSpan(new BackgroundColorSpan(highlightColor), origin.get(where), origin.get(where+term.length()-1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // The spannable is set whenever terms exist, even if no term matched.
            holder.textView.setText(wordToSpan);
        }
        else {
            holder.textView.setText(text);
        }
        // The listener and tag are set on every bind, so a recycled row never keeps the previous
        // suggestion's id.
        holder.textView.setOnClickListener(itemClickListener);
        holder.textView.setTag(item.id);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Header holders match neither check and are left unbound.
        if(holder instanceof FooterHolder)
        {
            this.bindFooter((FooterHolder)holder);
        }
        if (holder instanceof ItemHolder) {
            bindItem((ItemHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than header or footer inflates a suggestion row; each layout root must
        // match its cast, or a ClassCastException is thrown.
        if (viewType == EMPTY_TYPE)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            TextView tv = (TextView) inflater.inflate(fa.ViewBindings.search_header, parent, false);
            return new EmptyHolder(tv);
        }
        if (viewType == FOOTER_TYPE)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout tv = (LinearLayout) inflater.inflate(fa.ViewBindings.search_footer, parent, false);
            return new FooterHolder(tv);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TextView tv = (TextView) inflater.inflate(fa.ViewBindings.suggestion_row, parent,false);
        return new ItemHolder(tv);
    }


}
