package json;

import java.util.Map;

/**
 * A Java model that keeps the JSON elements it has no field for, so they are written back unchanged.
 */
public interface UnknownElements {

    /**
     * Receives the JSON elements that no field of the model took.
     */
    void setUnknownElements(Map<String, Object> unknownElements);

    Map<String, Object> getUnknownElements();
}
