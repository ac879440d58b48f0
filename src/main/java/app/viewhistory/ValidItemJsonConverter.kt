package app.viewhistory

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import json.ItemJsonSerializer
import json.fromJson

class ValidItemJsonConverter {

    @Throws(j9.o_2::class)
    fun toJsonString(validItem: ValidItem<FeedItem>): String {
        return ItemJsonSerializer.toJson(validItem.legacyItem) ?: throw j9.o_2("Failed to convert valid item to JSON string")
    }

    @Throws(j9.o_2::class)
    fun parseValidItem(validItemStr: String): ValidItem<FeedItem> {
        return fromJson<FeedItem>(validItemStr, FeedItem::class.java)?.toValidItem(false)
            ?: throw j9.o_2("Failed to parse valid item from database")
    }
}
