package ee;

import java.util.ArrayList;

/** Hears what the user does with the FAQ search results. */
public interface SearchResultsListener {
    void onSuggestionClicked(String suggestionId, ArrayList suggestionIds);

    void onNewConversation();
}
