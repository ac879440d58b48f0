package flipboard.model

import json.SerializableBase

/**
 * What a reader reports about an ad.
 */
class AdReportingBody(
    val title: String?,
    val caption: String?,
    val advertiser: String?,
    val creativeId: String?,
    val imageUrl: String?,
    val clickValue: String?,
    val impressionValue: String?,
    val flintAdId: String?,
    val orderId: String?,
    val linkedAdUnitId: String?,
) : SerializableBase() {
    val wrapper: AdReportingBodyFlapWrapper get() = AdReportingBodyFlapWrapper(this)

    override fun toString(): String = json.FlipmagVariables.toJson(this)
}

/**
 * The ad report as the server takes it: the report under "body".
 */
class AdReportingBodyFlapWrapper(val body: AdReportingBody) : SerializableBase()
