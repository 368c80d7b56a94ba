/*
 * Model data kept in Kotlin: specs, tensors sized from their dimensions, the models directory, and
 * flow objects tracked in a global list.
 */
package model

import app.sdk.SdkCore
import java.io.File

data class ModelSpec(val name: String, val version: Int, val url: String?)

class Tensor(val dims: IntArray) {
    /**
     * The size is the product of dims: [2, 3, 4] gives 24 floats, and an empty dims gives 1.
     */
    @JvmField val data = FloatArray(dims.fold(1) { size, dim -> size * dim })
}

object ModelFiles {
    /**
     * Calls mkdirs every time so the directory exists; SdkCore.context must be set first.
     */
    @JvmStatic fun directory(): File = File(SdkCore.getApplicationContext().filesDir, "models").apply { mkdirs() }
}

/**
 * The flow's inputs and rule files, kept in plain Kotlin in place of the native library; like the
 * native side, the companion keeps every flow built.
 */
class MNNFlowNative(val inputs: Map<String, Tensor>) {
    @JvmField val rules = HashMap<String, File>()

    init {
        instances.add(this)
    }

    companion object {
        @JvmField val instances = ArrayList<MNNFlowNative>()

        /** Input names to rename: a name mapped to null may not be loaded. */
        @JvmField val mapping = HashMap<String, String?>()
    }
}
