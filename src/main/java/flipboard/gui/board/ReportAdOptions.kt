/*
 * Five click handlers for the report-ad sheet's rows. Each ignores the clicked holder and passes
 * one fixed AdReportingType to the callback it was given.
 */
package flipboard.gui.board

import app.ui.ActionListItemViewHolder

/** The report-ad sheet's options, in the order they are shown. */
internal class ReportAdFirstOption(private val onSelected: (AdReportingType) -> Unit) : (ActionListItemViewHolder) -> Unit {
    /**
     * The rows map to offensive, misleading, irrelevant, repetitive and other, which is not the
     * enum's declaration order, so a row's index does not equal the ordinal of its type.
     */
    override fun invoke(holder: ActionListItemViewHolder) = onSelected(AdReportingType.offensive)
}

internal class ReportAdSecondOption(private val onSelected: (AdReportingType) -> Unit) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) = onSelected(AdReportingType.misleading)
}

internal class ReportAdThirdOption(private val onSelected: (AdReportingType) -> Unit) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) = onSelected(AdReportingType.irrelevant)
}

internal class ReportAdFourthOption(private val onSelected: (AdReportingType) -> Unit) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) = onSelected(AdReportingType.repetitive)
}

internal class ReportAdFifthOption(private val onSelected: (AdReportingType) -> Unit) : (ActionListItemViewHolder) -> Unit {
    override fun invoke(holder: ActionListItemViewHolder) = onSelected(AdReportingType.other)
}
