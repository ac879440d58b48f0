package flipboard.model;

import json.SerializableBase;

/**
 * The picture tile a content guide section is shown by; {@code perRow} of them share a row.
 */
public class Brick extends SerializableBase {
    public String imageURL;
    public int perRow = 1;
    public transient ConfigSection section;

    public void setBrick(Brick brick) {
        imageURL = brick.imageURL;
        perRow = brick.perRow;
        section = brick.section;
    }
}
