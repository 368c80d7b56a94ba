/*
 * A single-method function that receives a result code and intent pair.
 */
package handlers

import app.result.ResultData

fun interface ResultFunction {
    fun invoke(result: ResultData)
}
