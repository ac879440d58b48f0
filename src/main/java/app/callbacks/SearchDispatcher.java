/*
 * Interface that runs a search from an entry, a query, callbacks and a scope choosing internal,
 * external or either source.
 */
package app.callbacks;

import gb.SearchQuery;

public interface SearchDispatcher {

    enum SearchScope {
        INTERNAL_ONLY,
        EXTERNAL_ONLY,
        EXTERNAL_OR_INTERNAL
    }

    void search(
            SearchEntry searchEntry,
            SearchScope searchScope,
            SearchQuery searchQuery,
            SearchCallbacks searchCallbacks
    );

}
