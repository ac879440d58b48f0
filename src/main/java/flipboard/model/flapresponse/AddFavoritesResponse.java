package flipboard.model.flapresponse;

/**
 * The home carousel after sections were added to it.
 */
public class AddFavoritesResponse extends FavoritesResponse {
}
