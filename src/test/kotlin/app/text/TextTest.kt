/*
 * Checks two callable helpers chosen by an integer kind: FirstMatchSearch finds the earliest
 * delimiter or, for kind 1, queues a task, and JsonQueryEncoder answers differently for a JSON
 * object, a string and a collection.
 */
package app.text

import callbacks.IndexedTask
import common.Scheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextTest {
    @Test fun firstMatchSearchFindsEarliestDelimiter() {
        // In "ab; c,d" from index 2 the first "," is at 5, so the answer is (position, delimiter
        // length) = (5, 1).
        assertEquals(Pair(5, 1), FirstMatchSearch(0, listOf(","))("ab; c,d", 2))
        // The first listed delimiter wins at one position; an empty one matches at the end.
        assertEquals(Pair(0, 1), FirstMatchSearch(0, listOf("a", "ab"))("ab", 0))
        assertEquals(Pair(2, 0), FirstMatchSearch(0, listOf("x", ""))("ab", 2))
        // No delimiter anywhere gives null.
        assertNull(FirstMatchSearch(0, listOf("x", "y"))("abc", 0))
    }

    @Test fun firstMatchSearchSubmitsTask() {
        // Kind 1 with null text returns Unit and appends an IndexedTask holding the index and the
        // delimiters to Scheduler.tasks.
        assertEquals(Unit, FirstMatchSearch(1, listOf(";"))(null, 3))
        assertEquals(IndexedTask(3, 11, listOf(";")), Scheduler.tasks.last())
    }

    @Test fun jsonQueryEncoderRoles() {
        val json = JSONObject().put("a key", "b&c")
        // Kind 1 form-encodes key and value: a space becomes + and & becomes %26; a missing key
        // gives null.
        assertEquals("a+key=b%26c", JsonQueryEncoder(json, 1)("a key"))
        assertNull(JsonQueryEncoder(json, 1)("missing"))
        // Kind 0 treats the range as inclusive, so 0..2 takes three characters.
        assertEquals("abc", JsonQueryEncoder("abcdef", 0)(0..2))
        val list = ArrayList<Any>()
        // Kind 2 shows the collection itself as (this Collection), as Java collections do for a
        // self-reference, and other values by toString.
        assertEquals("(this Collection)", JsonQueryEncoder(list, 2)(list))
        assertEquals("5", JsonQueryEncoder(list, 2)(5))
    }
}
