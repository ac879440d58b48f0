/*
 * Model of a user's id, name, connected services and experiments, plus the user state revision
 * held in StateRevisions.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import json.SerializableBase;

public class UserServices extends SerializableBase {

    public long userid;
    public String name;
    public List<UserService> myServices;

    public StateRevisions stateRevisions;


    public static class StateRevisions extends SerializableBase {
        public String user;
    }

    public Map<String, Object> experiments;
}
