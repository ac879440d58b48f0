/*
 * Wrapper model holding a list of magazines; the list is null unless set.
 */
package flipboard.model;

import java.util.List;

import json.SerializableBase;

public class MagazineListResult extends SerializableBase {
    public List<Magazine> magazines;
}
