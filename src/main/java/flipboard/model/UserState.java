/*
 * Per-user state: a State carrying a Data payload of muted authors and domains, hidden URLs,
 * table-of-contents sections and push settings, plus a string revision. Mutators change the
 * payload in place and set the transient modified flag; most readers guard against missing state
 * or data. A new UserState copies a previous state through State's copy constructor, which
 * rebuilds the lists. UserState(UserInfo) instead takes the first state of the chosen info as it
 * is.
 */
package flipboard.model;

import androidx.collection.ArrayMap;

import util.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.SerializableBase;
import json.UnknownElements;

public class UserState extends FlapObjectResult {


    static final String USER = "user";

    /**
     * Revision reported when no revision string is set.
     */
    public static final int INITIAL_REVISION = -1;


    public String type = USER;
    public long userid;
    public State state;
    public UserStatistics statistics;
    /**
     * User state revision.
     *
     * @see #getRevision()
     */
    public String revision;

    /**
     * Transient and set by the mutators, so callers can tell whether the state changed.
     */
    public transient boolean modified;

    public static class Data extends SerializableBase implements UnknownElements {
        public List<MutedAuthor> mutedAuthors;
        /**
         * Starts non-null, and getMuteCount and the State copy rely on this when they read or copy
         * it.
         */
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLStrings;
        public List<flipboard.model.TocSection> tocSections;
        public Map<String, Boolean> pushNotificationSettings;
        public String prominenceOverrideType;
        public String rateMeReply;
        public Map<String, Object> _more;

        public List<MutedAuthor> getMutedAuthors() {
            // Created on first access, so callers can add to the list directly.
            if (mutedAuthors == null) {
                mutedAuthors = new ArrayList<>();
            }
            return mutedAuthors;
        }

        Map<String, Boolean> getPushNotificationSettings() {
            // Returns a fresh map on each call, an empty one when unset, so edits to the result
            // never reach the stored settings.
            if (pushNotificationSettings == null) {
                return new ArrayMap<>();
            } else {
                ArrayMap<String, Boolean> boolMap = new ArrayMap<>();
                boolMap.putAll(pushNotificationSettings);
                return boolMap;
            }
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }
    }


    public static class State extends SerializableBase {
        public String type;
        public Data data;
        public long dateModified;
        /***
         * State revision.
         *
         * @see #getRevision()
         */
        public String revision;

        public State(State state) {
            // A fresh Data is always created, so the copy has data even when the source or its
            // data is null.
            data = new Data();
            if (state != null) {
                type = state.type;
                dateModified = state.dateModified;
                revision = state.revision;
                Data datum = state.data;
                if (datum != null) {

                    // Lists are copied into new ArrayLists, so muting or hiding on the copy leaves
                    // the source state unchanged.
                    if (datum.hiddenURLStrings != null) {
                        data.hiddenURLStrings = new ArrayList<String>(state.data.hiddenURLStrings);
                    }
                    if (state.data.mutedAuthors != null) {
                        data.mutedAuthors = new ArrayList<MutedAuthor>(state.data.mutedAuthors);
                    }
                    data.mutedSourceDomains = new ArrayList<String>(state.data.mutedSourceDomains);
                    // The push settings map is shared with the source, not copied.
                    data.pushNotificationSettings = state.data.pushNotificationSettings;
                    data.prominenceOverrideType = state.data.prominenceOverrideType;
                    if (state.data._more != null) {
                        data._more = new ArrayMap<>();
                        data._more.putAll(state.data._more);
                    }
                    data.rateMeReply = state.data.rateMeReply;
                }
            }
            if (data.hiddenURLStrings == null) {
                data.hiddenURLStrings = new ArrayList<String>();
            }
            if (data.mutedAuthors == null) {
                data.mutedAuthors = new ArrayList<MutedAuthor>();
            }
            // Table-of-contents sections are not carried over; the copy always starts with an
            // empty list.
            data.tocSections = new ArrayList<TocSection>();
        }

        public State() {
        }

        public int getRevision() {
            // Example: "7" gives 7 and null gives -1; a non-numeric string throws
            // NumberFormatException.
            return revision == null ? INITIAL_REVISION : Integer.parseInt(revision);
        }

        public int getMuteCount() {
            // Example: 2 muted authors and 3 muted domains give 5; with null data the count is 0.
            int count = 0;
            if (data != null) {
                if (data.mutedAuthors != null) {
                    count += data.mutedAuthors.size();
                }
                count += data.mutedSourceDomains.size();
            }
            return count;
        }

        public boolean unmodified;
    }

    public UserState() {
    }

    public UserState(long userid, UserState currentState) {
        this.userid = userid;
        // A null current state yields a State with empty lists and no revision.
        this.state = new State(currentState == null ? null : currentState.state);
    }

    public UserState(UserInfo userInfo) {
        // Requires get().states to be non-null and non-empty; UserInfo.empty() reports when it is
        // not.
        this.state = userInfo.get().states.get(0);
    }

    /**
     * @return integer representation of revision if set, {@link #INITIAL_REVISION} otherwise
     */
    public int getRevision() {
        // Requires state to be non-null.
        return state.getRevision();
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        if (state != null && state.data != null) {
            state.data.pushNotificationSettings = settings;
            // Marks modified only when state and data exist; otherwise the call does nothing.
            this.modified = true;
        }
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        if (state != null && state.data != null) {
            return state.data.getPushNotificationSettings();
        }
        // Null here means there is no state or data, which differs from the empty map returned
        // when settings are unset.
        return null;
    }

    public boolean empty() {
        return state == null;
    }

    public boolean isHiddenURL(String targetURL) {
        if (state != null && state.data != null && state.data.hiddenURLStrings != null) {
            return state.data.hiddenURLStrings.contains(targetURL);
        } else {
            return false;
        }
    }

    public boolean addHiddenURL(String targetURL) {
        // Requires state and data to be non-null; the list is not checked for an existing entry,
        // so a URL can be added more than once.
        List<String> hiddenURLStrings = state.data.hiddenURLStrings;
        if (hiddenURLStrings != null && hiddenURLStrings.add(targetURL)) {
            this.modified = true;
            return true;
        }
        return false;
    }

    public void addSection(TocSection customSection) {
        // Requires state, data and tocSections to be non-null, as they are after the State copy
        // constructor.
        state.data.tocSections.add(customSection);
    }


    public boolean isAuthorMuted(MutedAuthor author) {
        if (state != null && state.data != null && state.data.mutedAuthors != null) {
            // Matching uses MutedAuthor.equals, so service name and id or username decide the
            // match, not object identity.
            return state.data.mutedAuthors.contains(author);
        } else {
            return false;
        }
    }

    public boolean muteAuthors(List<MutedAuthor> authors) {
        int newModCount = 0;
        for (MutedAuthor author : authors) {
            // An author is added only if it has a service name, has an id or a username, and has
            // no equal entry already muted; with three authors where one lacks serviceName and one
            // is already muted, one is added and the method returns true.
            if ((author.authorID != null || author.authorUsername != null) && author.serviceName != null && !state.data.getMutedAuthors().contains(author)) {
                state.data.getMutedAuthors().add(author);
                newModCount++;
            }
        }
        // Overwrites modified, so a call that adds nothing sets it to false.
        this.modified = newModCount > 0;
        return newModCount > 0;
    }

    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        int modCount = 0;
        if (state.data.mutedAuthors != null) {
            for (MutedAuthor author : authors) {
                // remove drops the first equal entry, matched by MutedAuthor.equals.
                if (state.data.mutedAuthors.remove(author)) {
                    modCount++;
                }
            }
        }
        this.modified = modCount > 0;
        return modCount > 0;
    }

    public static class TargetAuthor extends SerializableBase {
        public String serviceName;
        public String authorID;
        public String authorDisplayName;
        public String authorUsername;

        @Override
        public boolean equals(Object o) {
            if (o instanceof TargetAuthor) {
                TargetAuthor otherAuthor = (TargetAuthor) o;
                // Both service names must be present and match ignoring case; then equal non-null
                // ids match, and otherwise both usernames must be present and match ignoring case,
                // so "svc"/"SVC" with null ids and usernames "Bob"/"bob" gives true.
                if (otherAuthor.serviceName != null && serviceName != null && MathUtils.equalsIgnoreCase(otherAuthor.serviceName, serviceName)) {
                    if (otherAuthor.authorID != null && authorID != null && otherAuthor.authorID.equals(authorID)) {
                        return true;
                    }

                    if (otherAuthor.authorUsername != null && authorUsername != null) {
                        return MathUtils.equalsIgnoreCase(otherAuthor.authorUsername, authorUsername);
                    }
                }
            }

            return false;
        }
    }


    public static class MutedAuthor extends TargetAuthor implements UnknownElements {
        public Map<String, Object> _more;

        @Override
        public boolean equals(Object o) {
            // Same rules as TargetAuthor.equals, but the other object must be a MutedAuthor, so a
            // plain TargetAuthor never equals one.
            if (o instanceof MutedAuthor) {
                TargetAuthor otherAuthor = (MutedAuthor) o;
                if (otherAuthor.serviceName != null && serviceName != null && MathUtils.equalsIgnoreCase(otherAuthor.serviceName, serviceName)) {
                    if (otherAuthor.authorID != null && authorID != null && otherAuthor.authorID.equals(authorID)) {
                        return true;
                    }

                    if (otherAuthor.authorUsername != null && authorUsername != null) {
                        return MathUtils.equalsIgnoreCase(otherAuthor.authorUsername, authorUsername);
                    }
                }
            }

            return false;
        }

        @Override
        public void setUnknownElements(Map<String, Object> _more) {
            this._more = _more;
        }

        @Override
        public Map<String, Object> getUnknownElements() {
            return _more;
        }
    }
}
