package flipboard.model;

import java.util.List;

import json.SerializableBase;

/**
 * A response of Flint, the ad server: the ads to place.
 */
public class FlintObject extends SerializableBase {
    public boolean success;
    public List<Ad> ads;
}
