/*
 * Non-null result that pairs a success flag with two hash strings.
 */
package net.pelrevex.display4.io

data class ResultData(
    val success: Boolean,
    val ecodeHash: String,
    val managerHash: String
)
