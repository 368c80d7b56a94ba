/*
 * Encodes through zxing's EAN13Writer after turning the 1-based format number into a
 * BarcodeFormat; any format other than EAN_13 makes the writer throw IllegalArgumentException.
 */
package linear

import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.EAN13Writer
import formats.FormatNames
import java.util.EnumMap

/** Encodes thirteen-digit codes at their narrowest width, one module high. */
class ThirteenDigitWriter(val kind: Int) {
    @Suppress("UNCHECKED_CAST")
    fun encode(contents: String, format: Int, hints: EnumMap<*, *>?): BitMatrix =
        EAN13Writer().encode(contents, FormatNames.format(format), 0, 0, hints as Map<EncodeHintType, *>?)
}
