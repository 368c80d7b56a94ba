/*
 * Maps 1-based numbers onto BarcodeFormat's declaration order; 0 or a number that is too large
 * throws ArrayIndexOutOfBoundsException.
 */
package formats

import com.google.zxing.BarcodeFormat

/** Barcode formats by their 1-based numbers: 8 is EAN_13, 15 is UPC_A. */
object FormatNames {
    @JvmStatic fun format(number: Int): BarcodeFormat = BarcodeFormat.values()[number - 1]

    @JvmStatic fun name(number: Int): String = format(number).name
}
