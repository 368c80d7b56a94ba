/*
 * Encodes UPC-A contents into a bit matrix, given a format number and hints.
 */
package encoding

import com.google.zxing.common.BitMatrix
import java.util.EnumMap

interface CodeWriter {
    fun encodeUpcA(contents: String, format: Int, hints: EnumMap<*, *>?): BitMatrix?
}
