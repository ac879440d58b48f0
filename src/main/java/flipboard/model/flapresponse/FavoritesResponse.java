package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.TocSection;

/**
 * The sections of the home carousel ({@code favorites}) and those the user took out of it ({@code optOuts}),
 * at a version of the list.
 */
public class FavoritesResponse extends FlipboardBaseResponse {
    public int version;
    public List<TocSection> favorites;
    public List<TocSection> optOuts;
}
