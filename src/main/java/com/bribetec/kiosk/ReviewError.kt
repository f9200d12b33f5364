/*
 * Holds a failure's classification: class, code and optional HTTP status.
 */
package com.bribetec.kiosk

data class ReviewError(val errorClass: String, val code: String, val httpStatus: Int? = null)
