package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * A short text about an item or a section, e.g. why it is in the feed, with the sections it names.
 */
public class Note extends SerializableBase {
    public String text;
    public List<FeedSectionLink> sectionLinks;
}
