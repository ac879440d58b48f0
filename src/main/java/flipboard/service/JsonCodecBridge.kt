/*
 * Implements d_2 by delegating a to JsonHelper.fromJson and b to JsonHelper.toJson.
 */
package flipboard.service

import com.flipboard.goldengate.d_2
import json.JsonHelper

internal class JsonCodecBridge : d_2 {
    override fun <T> a(s: String, tClass: Class<T>): T = JsonHelper.fromJson(s, tClass)
    override fun <T > b(t: T?): String = JsonHelper.toJson(t)
}
