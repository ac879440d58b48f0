/*
 * Gathers resource ids under fixed field names so code can refer to them through one class.
 * Despite the class name, the fields point at theme attributes, colours, a boolean and a
 * dimension.
 */
package app.resources;

/** Resource ids that the code reads under this name, beside R. */
public final class BoolResources {
    /**
     * Ids taken from R.attr name theme attributes and must be resolved against a theme before they
     * give a colour or flag.
     */
    public static final int action_color = R.attr.action_color;
    public static final int backgroundColor = R.attr.backgroundColor;
    public static final int defaultBoardTitleColor = R.color.defaultBoardTitleColor;
    public static final int destructive_color = R.attr.destructive_color;
    public static final int divider_color = R.attr.divider_color;
    public static final int menuOption = R.bool.menuOption;
    public static final int option_unselected = R.attr.option_unselected;
    public static final int relatedBoardTitleColor = R.color.relatedBoardTitleColor;
    public static final int relatedHeaderColor = R.color.relatedHeaderColor;
    public static final int snapshot_width = R.dimen.snapshot_width;
    public static final int sponsor_button_tint = R.color.sponsor_button_tint;
    public static final int textPrimary = R.attr.textPrimary;
    public static final int text_primary = R.color.text_primary;
    public static final int text_secondary = R.color.text_secondary;
    public static final int tile_background = R.color.tile_background;
    public static final int useLightMasthead = R.attr.useLightMasthead;
    public static final int use_light_masthead = R.attr.use_light_masthead;
    /**
     * The field name differs from the name of the resource it points at.
     */
    public static final int lightItemBackground = R.color.light_item_background;
}
