/*
 * An I/O failure whose message is its code, optionally wrapping a cause.
 */
package com.bribetec.kiosk

import java.io.IOException

class ReviewOperationException(val code: String, cause: Throwable? = null): IOException(code, cause)
