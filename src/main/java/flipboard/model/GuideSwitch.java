/*
 * A content drawer entry whose title is the current edition's display name, or null when no
 * edition is set, and whose description is a fixed string resource read through the app context.
 */
package flipboard.model;

import flipboard.service.ContentGuideStore;
import flipboard.service.FlipboardManager;

import app.resources.StringRes;

public class GuideSwitch extends ContentDrawerListItemBase {

    public GuideSwitch() {
        ConfigEdition currentEdition = ContentGuideStore.getCurrentEdition();
        this.title = currentEdition != null ? currentEdition.displayName : null;
        this.description = String.valueOf(FlipboardManager.getInstance().getContext().getString(StringRes.GUIDE_SWITCH_DESCRIPTION));
    }

    @Override
    public int getItemType() {
        // Type code 10 identifies this entry kind among drawer list items.
        return 10;
    }
}
