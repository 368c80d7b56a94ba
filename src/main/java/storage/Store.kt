/*
 * A global string map; put writes under the object's lock.
 */
package storage

object Store {
    @JvmField val values = HashMap<String, String>()

    @JvmStatic @Synchronized fun put(key: String, value: String) {
        values[key] = value
    }
}
