package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The topic groups to customize a board with.
 */
public class CustomizeBoardResponse extends FlipboardBaseResponse {
    public List<TopicGroup> groups = new ArrayList<>();
}
