/*
 * Shows the search suggestions passed in the fragment arguments as a vertical list of at most
 * three entries, and forwards taps to a SearchResultsListener. onCreateView inflates the layout.
 * onViewCreated finds the RecyclerView and builds both click listeners. onResume then sets the
 * toolbar title and builds a fresh adapter with those listeners. Item taps pass the suggestion id
 * and its related ids, while the new-conversation tap carries no data.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ae.SuggestionItem;
import app.search.adapters.SearchAdapter;
import ee.SearchResultsListener;
import fa.SimplePackageItem;
import fa.ViewBindings;
import fa.ActionHandler;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends FaqBaseMessage {
    /**
     * Must be set through newInstance or setListener before any tap, since both click listeners
     * call it directly.
     */
    SearchResultsListener listener;
    RecyclerView resultsView;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener newConversationListener;


    public static SearchResultsFragment newInstance(Bundle args, SearchResultsListener listener) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    private void populateResults() {
        // Reads the list stored under this key, so the arguments must be set, as newInstance does.
        List<SuggestionItem> results = getArguments().getParcelableArrayList(
                "search_fragment_results");
        //show only three results, otherwise show all results.
        if (results != null && results.size() > 3) {
            // subList keeps only the first three, so five results show items 0 to 2; a null list
            // reaches the adapter as null.
            results = results.subList(0, 3);
        }
        SearchAdapter adapter = new SearchAdapter(results,itemClickListener, newConversationListener);
        resultsView.setAdapter(adapter);
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    public void setListener(SearchResultsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(ViewBindings.searchResultsLayout, container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();
        final String title = getString(ActionHandler.searchResultsTitle);

        setToolbarTitle(title);
        populateResults();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultsView = view.findViewById(SimplePackageItem.searchResultsList);
        resultsView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag must be a String id or this cast throws; the id is
                // matched against the adapter currently on the RecyclerView.
                String suggestionId = ((String)v.getTag());
                SuggestionItem item = ((SearchAdapter)resultsView.getAdapter()).findItem(suggestionId);
                // Stays null when no item matches the id, and the listener then receives null.
                ArrayList suggestionIds =  null;
                if(item!= null) {
                    suggestionIds = item.items;
                }
                listener.onSuggestionClicked(suggestionId, suggestionIds);
            }
        };

        newConversationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    listener.onNewConversation();
            }
        };
    }

}
