/*
 * Model of a mention of a user id at a text location; type defaults to "user".
 */
package flipboard.model;

import json.SerializableBase;

public class MentionLink extends SerializableBase {
    public String type = "user";
    public String id;
    public int[] textLoc;

    /**
     * The textLoc array is stored by reference, not copied.
     */
    public MentionLink(String id, int[] textLoc) {
        this.id = id;
        this.textLoc = textLoc;
    }
}
