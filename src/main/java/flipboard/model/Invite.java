/*
 * Model holding an invitation's token, target magazine, title, and author name and image.
 */
package flipboard.model;

import json.SerializableBase;

public class Invite extends SerializableBase {

    public String inviteToken;

    public String magazineTarget;

    public String title;

    public Image authorImage;

    public String authorDisplayName;
}
