package helpers

import android.view.View
import flipboard.activities.BaseActivity
import util.DisplayUtils

/** The screen that shows this view. */
fun View.getBaseActivity(): BaseActivity = DisplayUtils.findActivity(context) as BaseActivity
