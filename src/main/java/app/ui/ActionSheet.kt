/*
 * Builds a bottom-sheet dialog whose body is filled by chained add calls and then displayed with
 * show(). The content layout is inflated once when the object is built, and each add call appends
 * a view to its inner container in call order. actionCount tracks the rows that make the sheet
 * worth showing: actions, custom views and the loading indicator. Headers, subheaders and dividers
 * are not counted, and show() refuses to display a sheet whose count is zero. Action rows run
 * their callback and then, by default, dismiss the dialog. setOnConfirmClickListener reveals the
 * done button and makes the sheet open fully expanded.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.resources.BoolResources
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.ViewBinders
import util.ViewUtils

class ActionSheet(private val context: Context) {
    /**
     * The dialog is created eagerly, but the content view is attached to it only in show().
     */
    private val dialog: BottomSheetDialog = BottomSheetDialog(context)
    /**
     * This is non-null exactly while a loading indicator sits in actionView, which lets setLoading
     * add or remove it at most once.
     */
    private var loadingView: BusyOverlayView? = null

    /**
     * The view is inflated with no parent, and show() later hands it to the dialog as its content.
     */
    private val bottomSheetContentView: ViewGroup =
        LayoutInflater.from(context).inflate(LayoutRes.action_sheet, null) as ViewGroup

    private val actionView: ViewGroup = bottomSheetContentView.requireViewById(IdRes.bottom_sheet_content_view)
    /**
     * The button keeps the visibility from the layout until setOnConfirmClickListener makes it
     * VISIBLE.
     */
    private val doneButton: View = bottomSheetContentView.requireViewById(IdRes.bottom_sheet_done_button)

    /**
     * Only action rows, custom views and the loading indicator change this count. show() reads it
     * to decide whether to display the sheet.
     */
    private var actionCount = 0
    /**
     * These values are resolved lazily, the first time addDivider runs.
     */
    private val dividerHeight: Int by ViewBinders.lazyDimenPixelSize(context, ViewResourceIds.action_sheet_divider_height)
    private val dividerMargin: Int by ViewBinders.lazyDimenPixelSize(context, ViewResourceIds.action_sheet_divider_margin)
    /**
     * Theme colors are resolved once, at construction. They are the defaults for divider, title,
     * description and icon colors.
     */
    private val dividerColor: Int = ViewUtils.getThemeColor(context, BoolResources.divider_color)
    private val primaryColor: Int = ViewUtils.getThemeColor(context, BoolResources.action_color)
    private val secondaryColor: Int = ViewUtils.getThemeColor(context, BoolResources.action_color)

    fun show() {
        // With no counted rows the dialog is never shown. Instead, an IllegalStateException is
        // built and passed to logNonFatal rather than thrown.
        if (actionCount < 1) {
            logNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        } else {
            dialog.setContentView(bottomSheetContentView)
            dialog.show()
        }
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    fun setOnConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // This installs a show listener that expands the sheet fully. It replaces any show
        // listener set on the dialog before.
        dialog.setOnShowListener { di -> onSheetShown(this, di) }
    }

    fun addCustomView(view: View): ActionSheet {
        actionView.addView(view)
        // Custom views count as actions, so a sheet holding only a custom view can still be shown.
        actionCount++
        return this
    }

    fun setLoading(showLoading: Boolean): ActionSheet {
        // Each call is idempotent. For example, setLoading(true) twice adds one indicator and
        // raises the count by 1 only once, and setLoading(false) removes it and lowers the count
        // by 1. Calls that match the current state leave the count unchanged.
        actionCount = if (showLoading && loadingView == null) {
            val loading = BusyOverlayView(context)
            actionView.addView(loading)
            loadingView = loading
            actionCount + 1
        } else if (!showLoading && loadingView != null) {
            actionView.removeView(loadingView)
            loadingView = null
            actionCount - 1
        } else {
            actionCount
        }

        return this
    }

    fun inflateLayout(layoutResId: Int): View {
        // The view is inflated against actionView so it gets matching layout params, but it is not
        // attached. The caller must add it, for example through addCustomView, for it to appear
        // and be counted.
        return LayoutInflater.from(context).inflate(layoutResId, actionView, false)
    }

    fun addDivider(dividerColorResId: Int = 0): ActionSheet {
        val divider = View(context)
        // A resource id of 0 means the theme divider color; any other value is resolved as a color
        // resource. Dividers never change actionCount.
        divider.setBackgroundColor(if (dividerColorResId != 0) ViewUtils.getColor(context, dividerColorResId) else dividerColor)
        // The divider spans the full width minus equal left and right margins, and its height is
        // the divider dimension.
        val dividerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        dividerParams.leftMargin = dividerMargin
        dividerParams.rightMargin = dividerMargin
        actionView.addView(divider, dividerParams)
        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Headers are not counted, so a sheet with only headers still fails the check in show().
        val headerView = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_header, actionView, false) as TextView
        headerView.text = headerText
        actionView.addView(headerView)
        return this
    }

    fun addSubheaderRes(@StringRes stringResId: Int): ActionSheet {
        // The string is resolved through actionView's context, not the context held by the
        // constructor.
        val text = actionView.context.resources.getString(stringResId)
        return addSubheader(text)
    }

    fun addSubheader(headerText: CharSequence): ActionSheet {
        val subheaderView = LayoutInflater.from(context).inflate(LayoutRes.action_sheet_subheader, actionView, false) as TextView
        subheaderView.text = headerText
        actionView.addView(subheaderView)
        return this
    }

    fun addActionRes(@StringRes titleResId: Int, @StringRes description: Int = 0, @ColorRes titleColor: Int = 0, @ColorRes descriptionColor: Int = 0,
                     @DrawableRes icon: Int = 0, @ColorRes iconColor: Int = 0, selected: Boolean = false, trailingIcon: Drawable? = null,
                     dismissOnClick: Boolean = true, onActionClickListener: (ActionListItemViewHolder) -> Unit): ActionSheet {
        // A title id of 0 adds nothing and returns the sheet unchanged. For every other optional
        // parameter, 0 means use the default. For example, iconColor = 0 tints the icon with
        // secondaryColor, and description = 0 passes a null description.
        return if (titleResId == 0) {
            this
        } else {
            val titleString = context.resources.getString(titleResId)
            val descriptionString = if (description != 0) context.resources.getString(description) else null
            addAction(titleString, descriptionString,
                    if (titleColor != 0) ViewUtils.getColor(context, titleColor) else primaryColor,
                    if (descriptionColor != 0) ViewUtils.getColor(context, descriptionColor) else primaryColor,
                    if (icon != 0) ContextCompat.getDrawable(context, icon) else null,
                    if (iconColor != 0) ViewUtils.getColor(context, iconColor) else secondaryColor,
                    selected, trailingIcon, dismissOnClick, onActionClickListener)
        }
    }

    fun addAction(title: CharSequence, description: CharSequence? = null, @ColorInt titleColor: Int = primaryColor, @ColorInt descriptionColor: Int = primaryColor,
                  icon: Drawable? = null, @ColorInt iconColor: Int = secondaryColor, selected: Boolean = false, trailingIcon: Drawable? = null,
                  dismissOnClick: Boolean = true, onActionClickListener: (ActionListItemViewHolder) -> Unit): ActionSheet {
        // A blank title, whether empty or whitespace only, adds no row and leaves actionCount
        // unchanged.
        if (!title.isBlank()) {
            // Each row gets a new holder built against actionView. The holder itself is what the
            // click callback receives.
            val actionItemViewHolder = ActionListItemViewHolder(actionView)
            // The click runs the caller's callback first and then dismisses, unless dismissOnClick
            // is false.
            actionItemViewHolder.itemView.setOnClickListener { view -> onActionItemClick(onActionClickListener, actionItemViewHolder, dismissOnClick, this, view) }
            actionItemViewHolder.titleView.text = title
            actionItemViewHolder.titleView.setTextColor(titleColor)
            ViewUtils.setOptionalText(actionItemViewHolder.descriptionView, description)
            actionItemViewHolder.descriptionView.setTextColor(descriptionColor)
            if (trailingIcon != null) {
                // The trailing icon goes on the end side of the title text, with padding taken
                // from a dimension resource.
                actionItemViewHolder.titleView.setCompoundDrawables(null, null, trailingIcon, null)
                actionItemViewHolder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(ViewResourceIds.action_sheet_trailing_icon_padding)
            }
            ViewUtils.setOptionalDrawable(actionItemViewHolder.iconView, icon)
            // The tint is applied even when no icon was given.
            actionItemViewHolder.iconView.setColorFilter(iconColor)
            // The selected marker is GONE, not INVISIBLE, when the row is unselected, so it takes
            // no space.
            actionItemViewHolder.selectedIconView.visibility = if (selected) View.VISIBLE else View.GONE
            actionView.addView(actionItemViewHolder.itemView)
            actionCount++
        }

        return this
    }

    fun addTextItem(title: CharSequence, subTitle: CharSequence? = null, @ColorInt titleColor: Int = primaryColor,
                    dismissOnClick: Boolean = true, onClick: (ActionListItemViewHolder) -> Unit): ActionSheet =
        addAction(title, subTitle, titleColor, dismissOnClick = dismissOnClick, onActionClickListener = onClick)

    fun addItem(@StringRes titleResId: Int, dismissOnClick: Boolean = true, onClick: (ActionListItemViewHolder) -> Unit): ActionSheet =
        addActionRes(titleResId, dismissOnClick = dismissOnClick, onActionClickListener = onClick)

    fun inflateView(layoutResId: Int): View = inflateLayout(layoutResId)

    private fun onActionItemClick(onActionClickListener: (ActionListItemViewHolder) -> Unit, actionItemViewHolder: ActionListItemViewHolder, dismissOnClick: Boolean, actionSheet: ActionSheet, view: View) {
        // The callback runs before any dismissal, so it still sees the sheet open.
        onActionClickListener.invoke(actionItemViewHolder)
        if (dismissOnClick) {
            actionSheet.dialog.dismiss()
        }
    }

    private fun onSheetShown(actionSheet: ActionSheet, di: DialogInterface) {
        // The sheet opens fully expanded rather than at its collapsed peek height.
        actionSheet.dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }

        /**
         * This is identical to create: both simply construct a new sheet.
         */
        fun from(context: Context): ActionSheet = create(context)
    }
}
