package flipboard.model;

import json.SerializableBase;

/**
 * A media file of a VAST video: where it is, its type and its size.
 */
public class MediaFile extends SerializableBase {
    public String uri;
    public String type;
    public int width;
    public int height;
    public int bitrate;
}
