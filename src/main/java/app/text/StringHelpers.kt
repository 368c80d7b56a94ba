/*
 * Thin wrappers over Kotlin's trim and contains; contains takes the part first, then the text.
 */
package app.text

object StringHelpers {
    @JvmStatic fun trim(text: CharSequence): CharSequence = text.trim()

    /** Whether text contains part. */
    @JvmStatic fun contains(part: String, text: String) = text.contains(part)
}
