/*
 * Exception carrying an HTTP status and a server error code, with a message such as "HTTP 409:
 * DEVICE_NOT_ACTIVE". checkoutRejectedBeforeCreation returns true only for status 409 with one of
 * the eight listed codes.
 */
package com.bribetec.kiosk


class KioskApiException(val statusCode: Int, val code: String) : IllegalStateException("HTTP $statusCode: $code")

fun checkoutRejectedBeforeCreation(error: Exception): Boolean {
    if (error !is KioskApiException || error.statusCode != 409) return false
    return error.code in setOf(
        "DEVICE_NOT_ACTIVE",
        "CONTROLLED_TEST_ALREADY_USED",
        "PRODUCTION_TEST_CART_NOT_ARMED",
        "PRODUCTION_TEST_ALREADY_USED",
        "FEE_CONFIGURATION_CHANGED_BEFORE_CREATION",
        "QUOTE_CHANGED_BEFORE_CREATION",
        "CART_STALE_BEFORE_CREATION",
        "ZERO_TOTAL_BEFORE_CREATION",
    )
}
