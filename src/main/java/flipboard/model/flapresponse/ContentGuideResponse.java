package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.TocSection;
import json.SerializableBase;

/**
 * The content guide of a section: groups of sections to go to from it.
 */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<Group> groups = new ArrayList<>();

    public static class Group extends SerializableBase {
        public String title;
        public List<TocSection> sections = new ArrayList<>();
    }
}
