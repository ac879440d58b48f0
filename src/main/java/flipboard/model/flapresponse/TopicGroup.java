package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.TopicInfo;
import json.SerializableBase;

/**
 * A group of topics offered to customize a board.
 */
public class TopicGroup extends SerializableBase {
    public String title;
    public List<TopicInfo> subsections = new ArrayList<>();
}
