/*
 * Parses once, in the constructor: a missing key throws JSONException, and missing optional fields
 * become null.
 */
package update

import org.json.JSONObject

/** An update given as a JSON object with a key and optional value and extra; bad JSON throws. */
class UpdateInfo(text: String) {
    private val json = JSONObject(text)
    val key: String = json.getString("key")
    val value: String? = json.optString("value", null)
    val extra: String? = json.optString("extra", null)

    override fun toString() = json.toString()
}
