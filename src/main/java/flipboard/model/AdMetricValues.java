package flipboard.model;

import json.SerializableBase;

/**
 * The metric values of an ad, fired when the reader sees or acts on it.
 */
public class AdMetricValues extends SerializableBase {
    public String viewed;
    public String share;
    public String like;
    public String follow;
    public String unfollow;
    public String pause;
    public String rewind;
    public String tap_to_expand;
    public String collapse;
    public String playback_0;
    public String playback_25;
    public String playback_50;
    public String playback_75;
    public String playback_100;
    public String flip;
    public String comment;
    public String loops;
    public String playback_duration;

    public String getViewed() {
        return viewed;
    }

    public String getShare() {
        return share;
    }

    public String getFlip() {
        return flip;
    }

    public String getComment() {
        return comment;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    public String getCollapse() {
        return collapse;
    }

    /**
     * The playback metric of a quartile: 0 at the start, 4 at the end.
     */
    public String getImpressionForPosition(int position) {
        switch (position) {
            case 0:
                return playback_0;
            case 1:
                return playback_25;
            case 2:
                return playback_50;
            case 3:
                return playback_75;
            case 4:
                return playback_100;
            default:
                return null;
        }
    }
}
