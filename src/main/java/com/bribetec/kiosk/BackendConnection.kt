/*
 * Six backend connection states, each with a fixed readable label string.
 */
package com.bribetec.kiosk

enum class BackendConnection(val label: String) {
    UNKNOWN("Not checked"),
    READY("Ready"),
    TIMEOUT("Timeout"),
    SERVER_ERROR("HTTP 5xx"),
    AUTH_REQUIRED("Authentication required"),
    FAILED("Connection failed"),
}
