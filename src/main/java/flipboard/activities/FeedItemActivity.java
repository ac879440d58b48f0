/*
 * Base for screens that show one feed item. onCreate resolves the section and the item from intent
 * extras, so subclasses that call super.onCreate first find section, feedItem and currentItemId
 * ready. Detaching from the window reports the section to AppManager.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.AppManager;
import flipboard.service.Section;
import flipboard.service.UrlUtils;

public abstract class FeedItemActivity extends BaseActivity {
    public Section section;
    protected FeedItem feedItem;
    protected String currentItemId;

    @Override
    public Section getSection() {
        return section;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skip parsing the extras when the superclass has already finished the activity.
        if (this.isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        String sectionIdentifier = intent.getStringExtra("sid");
        if (sectionIdentifier != null) {
            this.section = AppManager.getInstance().getSectionStore().getSectionById(sectionIdentifier);
        }
        String currentItem = intent.getStringExtra("extra_current_item");
        // The item is looked up only inside a found section, so without a valid "sid" both
        // feedItem and currentItemId stay null.
        if (currentItem != null && section != null) {
            this.currentItemId = currentItem;
            this.feedItem = section.findItemForId(currentItem);
            this.feedItem = UrlUtils.resolveItem(feedItem);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppManager.getInstance().setCurrentSection(section, null);
    }
}
