/*
 * Shows labelled counts in equal-width cells of a horizontal row and keeps each cell's text in
 * step with its metric. setMetrics rebuilds the row along with two maps keyed by metric type: one
 * holds the Metric and the other holds its TextView. The update and selection methods change the
 * stored Metric or the shared selection and colour state, then call bind to rewrite the cell. The
 * update methods ignore types that were not in the last setMetrics call.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.StringRes
import flipboard.model.Metric

/**
 * A row of counted values (a profile's flips, likes, magazines...), each its count over its name; a tap on one
 * tells the listener its type, and the selected one is shown in bold.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Insertion-ordered, so rebinding all keys follows the row's order. A repeated type replaces
     * the earlier entry here and in views, which leaves the earlier cell in the row but no longer
     * rebound.
     */
    private val metrics = LinkedHashMap<String, Metric>()
    private val views = HashMap<String, TextView>()
    private var selectedType: String? = null
    private var onMetricClickListener: ((String) -> Unit)? = null
    private var unselectedTextColor: Int? = null

    init {
        orientation = HORIZONTAL
    }

    /** Shows [metricList], one per cell; those that [isClickable] takes tell the listener when tapped. */
    fun setMetrics(metricList: List<Metric>, isClickable: (Metric) -> Boolean) {
        removeAllViews()
        metrics.clear()
        views.clear()
        for (metric in metricList) {
            // Metrics without a type get no cell, since every lookup is by type.
            val type = metric.type ?: continue
            val view = TextView(context).apply {
                gravity = Gravity.CENTER
                // Zero width with weight 1 gives every cell an equal share of the row.
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                // The listener is read at tap time, so setOnMetricClickListener may be called
                // before or after this.
                if (isClickable(metric)) setOnClickListener { onMetricClickListener?.invoke(type) }
            }
            metrics[type] = metric
            views[type] = view
            addView(view)
            bind(type)
        }
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClickListener = listener
    }

    fun updateValue(type: String, value: Int) {
        val metric = metrics[type] ?: return
        metric.raw = value
        metric.value = value.toString()
        bind(type)
    }

    /** As [updateValue], the metric hidden while its value is 0 when [hideIfZero]. */
    fun updateOptionalValue(type: String, value: Int, hideIfZero: Boolean) {
        updateValue(type, value)
        // Passing hideIfZero false makes the cell visible again, undoing an earlier hide.
        views[type]?.visibility = if (hideIfZero && value == 0) GONE else VISIBLE
    }

    fun updateMetric(metric: Metric) {
        val current = metrics[metric.type] ?: return
        current.raw = metric.raw
        current.value = metric.value
        // A null name keeps the current one, so bind's default label stays.
        if (metric.displayName != null) current.displayName = metric.displayName
        bind(metric.type)
    }

    fun updateOptionalMetric(metric: Metric, hideIfZero: Boolean) {
        updateMetric(metric)
        views[metric.type]?.visibility = if (hideIfZero && metric.raw == 0) GONE else VISIBLE
    }

    /** The colour of the metrics that are not the selected one. */
    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        metrics.keys.forEach { bind(it) }
    }

    fun setSelectedMetric(type: String) {
        selectedType = type
        metrics.keys.forEach { bind(it) }
    }

    private fun bind(type: String) {
        val metric = metrics[type] ?: return
        val view = views[type] ?: return
        // A name from the metric wins. Otherwise the known types map to string resources, and any
        // other type is shown as it is.
        val name = metric.displayName ?: when (type) {
            "articles" -> context.getString(StringRes.metric_flips)
            "favorite" -> context.getString(StringRes.metric_likes)
            "magazineCount" -> context.getString(StringRes.metric_magazines)
            "packageCount" -> context.getString(StringRes.metric_storyboards)
            "videos" -> context.getString(StringRes.metric_videos)
            else -> type
        }
        // For example, raw 12 with a null value shows "12" above the name; value wins when both
        // are set.
        view.text = "${metric.value ?: metric.raw}\n$name"
        view.setTypeface(null, if (type == selectedType) Typeface.BOLD else Typeface.NORMAL)
        // The selected cell's colour is not reset here, so it keeps whatever colour it last had.
        if (type != selectedType) unselectedTextColor?.let { view.setTextColor(it) }
    }
}
