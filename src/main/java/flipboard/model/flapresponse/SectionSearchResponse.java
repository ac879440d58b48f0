package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.SearchResultItem;

/**
 * The sections found by a search of one type.
 */
public class SectionSearchResponse extends FlipboardBaseResponse {
    /**
     * Starts as an empty list rather than null.
     */
    public List<SearchResultItem> searchResultItems = new ArrayList<>();
}
