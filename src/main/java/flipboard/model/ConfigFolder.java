package flipboard.model;

import java.util.List;

/**
 * A group of the content guide (a tab of explore): its sections.
 */
public class ConfigFolder extends ContentDrawerListItemBase {
    public String groupid;
    public List<ConfigSection> sections;

    public boolean isGroup(String groupId) {
        return groupId.equals(groupid);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<ContentDrawerListItem> getChildren() {
        return (List) sections;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
