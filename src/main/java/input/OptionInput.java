/*
 * A set of choices, each a title and value pair, with a label, a hint, an optional flag, a label
 * for leaving it unset, and a PILL or PICKER style. copy puts the options in a new ArrayList, so
 * adding or removing options on the copy leaves the original's list alone; the OptionItem objects
 * themselves are shared.
 */
package input;

import java.util.ArrayList;
import java.util.List;

import util.Copyable;

/** The choices that a message offers the user to answer with. */
public class OptionInput implements Copyable<OptionInput> {
    public enum OptionInputStyle { PILL, PICKER }

    public static class OptionItem {
        public final String title;
        public final String value;

        public OptionItem(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }

    public final String label;
    public final boolean optional;
    public final String hint;
    public final String allowUnsetLabel;
    public final List<OptionItem> options;
    public final OptionInputStyle style;

    public OptionInput(String label, boolean optional, String hint, String allowUnsetLabel, List<OptionItem> options, OptionInputStyle style) {
        this.label = label;
        this.optional = optional;
        this.hint = hint;
        this.allowUnsetLabel = allowUnsetLabel;
        this.options = options;
        this.style = style;
    }

    @Override
    public OptionInput copy() {
        // A null options list makes copy throw NullPointerException, because ArrayList's copy
        // constructor needs a collection.
        return new OptionInput(label, optional, hint, allowUnsetLabel, new ArrayList<>(options), style);
    }
}
