package com.bribetec.kiosk

/**
 * For example, status 400 with "INVALID_REQUEST" gives the message "HTTP 400: INVALID_REQUEST".
 */
class KioskApiException(val statusCode: Int, val code: String) : IllegalStateException("HTTP $statusCode: $code")
