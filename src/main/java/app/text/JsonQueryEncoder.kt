/*
 * A one-argument function whose kind selects its job. Kind 1 turns a key of the target JSON object
 * into a URL-encoded key=value pair, returning null for missing keys or encoding errors. Kind 0
 * cuts a substring of the target string by an inclusive range, so 0..2 on "hello" gives "hel". Any
 * other kind renders the item as text.
 */
package app.text

import java.net.URLEncoder
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class JsonQueryEncoder(
    val target: Any,
    val kind: Int
) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return when (this.kind) {
            1 -> {
                val key = item as String
                val value = (this.target as JSONObject).opt(key)
                if (value != null) {
                    try {
                        val encodedKey = URLEncoder.encode(key, "UTF-8")
                        val encodedValue = URLEncoder.encode(value.toString(), "UTF-8")
                        encodedKey + "=" + encodedValue
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
            }
            0 -> {
                val range = item as IntRange
                (this.target as String).substring(range)
            }
            else -> {
                // The target itself prints as a placeholder, so a collection containing itself
                // renders without recursing.
                if (item === this.target) "(this Collection)" else item.toString()
            }
        }
    }
}
