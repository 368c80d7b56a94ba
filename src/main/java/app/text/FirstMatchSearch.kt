/*
 * A two-argument function object whose mode selects its job. Mode 0 searches a char sequence from
 * a start index for the earliest delimiter and returns its position with the delimiter's length.
 * Every other mode submits an indexed task carrying the delimiters to the scheduler and returns
 * Unit.
 */
package app.text

import callbacks.IndexedTask
import common.Scheduler
import kotlin.jvm.internal.Lambda

class FirstMatchSearch(
    val mode: Int,
    val delimiters: List<String>
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(first: Any?, second: Any?): Any? {
        when (this.mode) {
            0 -> {
                val s = first as CharSequence
                val start = (second as Number).toInt()
                // Position of the first delimiter found, paired with that delimiter's length
                return findMatch(s, start)?.let { Pair(it.first, it.second.length) }
            }
            else -> {
                val index = second as Int?
                Scheduler.submit(IndexedTask(index, 11, this.delimiters))
                return Unit
            }
        }
    }

    /**
     * One delimiter uses plain indexOf. With several, positions from max(start, 0) through the
     * length are tried in turn, and the earliest listed delimiter matching there wins, so
     * ["ab","a"] on "xab" gives (1,"ab"); no match gives null.
     */
    private fun findMatch(s: CharSequence, start: Int): Pair<Int, String>? {
        if (this.delimiters.size == 1) {
            val delimiter = this.delimiters.single()
            val index = s.indexOf(delimiter, start)
            return if (index >= 0) Pair(index, delimiter) else null
        } else {
            val indices: IntProgression = (if (start >= 0) start else 0)..s.length

            for (index in indices) {
                val matched = this.delimiters.firstOrNull { delimiter ->
                    s.regionMatches(
                        thisOffset = index,
                        other = delimiter,
                        otherOffset = 0,
                        length = delimiter.length,
                        ignoreCase = false
                    )
                }

                if (matched != null) {
                    return Pair(index, matched)
                }
            }

            return null
        }
    }
}
