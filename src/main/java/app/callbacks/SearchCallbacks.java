/*
 * Callback interface for suggestion clicks, submitted searches and suggestion removals.
 */
package app.callbacks;

public interface SearchCallbacks {

    void onSuggestionClick(String text, int index);

    void onSearchSubmitted(String query, String text, String id);

    void onSuggestionRemoved(String text, int index);

}
