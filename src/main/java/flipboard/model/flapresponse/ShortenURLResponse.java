package flipboard.model.flapresponse;

/**
 * The short link made for a url.
 */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
}
