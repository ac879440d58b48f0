package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import app.resources.DrawableResourceIds;
import app.resources.ViewResourceIds;
import util.DisplayUtils;

/**
 * Text view for a user name that can show a verification badge after the text.
 */
public class UsernameTextView extends FLTextView {
    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the verification badge when a verification type is set and hides it otherwise.
     */
    public void setVerifiedType(String verifiedType) {
        // Any non-null type shows the badge; only null removes it.
        int idComplete = verifiedType != null ? DrawableResourceIds.verified : 0;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, idComplete, 0);
        // Padding is applied only when the badge is shown; otherwise idComplete's zero is passed
        // as the padding.
        setCompoundDrawablePadding(idComplete != 0 ? DisplayUtils.toPixels(getResources().getDimension(ViewResourceIds.verified_padding), getContext()) : idComplete);
    }
}
