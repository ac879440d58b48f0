package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * A response of the Flipboard server that carries one result, e.g. the url of an uploaded image.
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public int code;
    public T result;
}
