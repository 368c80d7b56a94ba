package encoding

import grid.Pulsar
import java.util.EnumMap

interface CodeWriter {
    fun encodeUpcA(contents: String, format: Int, hints: EnumMap<*, *>?): Pulsar?
}
