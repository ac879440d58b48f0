package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The results of a section search, one category after the other.
 */
public class SearchResultStream extends FlipboardBaseResponse {
    public List<SearchResultCategory> stream;
}
