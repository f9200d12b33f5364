/*
 * Tallies one image sync run: updated, unchanged and failed counts, plus attempts.
 */
package com.bribetec.kiosk

data class ProductImageSync(
    val updated: Int,
    val unchanged: Int,
    val failed: Int,
    val attempts: Int = 1,
)
