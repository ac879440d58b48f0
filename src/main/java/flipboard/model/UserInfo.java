/*
 * User info result that may wrap a nested UserInfo. get() picks the nested one when it is present,
 * and empty() reports whether that chosen object has no states.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

import json.SerializableBase;

public class UserInfo extends FlapObjectResult {
    public boolean privateProfile;
    public String name;
    public String userid;
    public List<Magazine> magazines;
    public LoginDetails loginDetails;

    public UserStatistics userState;
    public List<UserState.State> states;
    public List<UserService> myServices;
    public Map<String, Object> experiments;

    public boolean hasToc = true;
    // When set, get() returns this nested info instead of the outer one
    public UserInfo userInfo;


    public static class LoginDetails extends SerializableBase {
        public int error;
        public String msg;
    }

    public boolean empty() {
        UserInfo userInfo = get();
        // Reads states through get(), not from this object, so an outer wrapper that has states
        // but holds a nested info without them still counts as empty.
        return userInfo.states == null || userInfo.states.size() == 0;
    }

    public UserInfo get() {
        return this.userInfo != null ? this.userInfo : this;
    }

}
