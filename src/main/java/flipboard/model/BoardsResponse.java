package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The boards created, changed or asked for.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    public List<TocSection> results = new ArrayList<>();
    // Whether the request made a new board
    public boolean created;
}
