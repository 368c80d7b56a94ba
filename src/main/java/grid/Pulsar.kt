package grid

/** A barcode's modules as a bit matrix. */
typealias Pulsar = com.google.zxing.common.BitMatrix
