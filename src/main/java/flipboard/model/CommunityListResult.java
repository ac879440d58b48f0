package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The communities (group magazines) a user belongs to.
 */
public class CommunityListResult extends FlipboardBaseResponse {
    public List<Magazine> communities;
}
