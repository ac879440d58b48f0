/*
 * Serves as a Room type converter that stores a ValidItem as the JSON of its legacy FeedItem and
 * rebuilds it on read; both directions throw JsonParseException rather than return null.
 */
package app.viewhistory

import androidx.room.TypeConverter
import com.google.gson.JsonParseException
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import json.ItemJsonSerializer
import json.fromJson

class ValidItemJsonConverter {

    @TypeConverter
    @Throws(JsonParseException::class)
    fun toJsonString(validItem: ValidItem<FeedItem>): String {
        return ItemJsonSerializer.toJson(validItem.legacyItem) ?: throw JsonParseException("Failed to convert valid item to JSON string")
    }

    @TypeConverter
    @Throws(JsonParseException::class)
    fun parseValidItem(validItemStr: String): ValidItem<FeedItem> {
        // Only the legacy item is stored, so each read rebuilds the ValidItem through
        // toValidItem(false).
        return fromJson<FeedItem>(validItemStr, FeedItem::class.java)?.toValidItem(false)
            ?: throw JsonParseException("Failed to parse valid item from database")
    }
}
