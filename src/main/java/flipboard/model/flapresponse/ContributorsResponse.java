package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.Commentary;

/**
 * The contributors (or members) of a magazine or community.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors = new ArrayList<>();
}
