/*
 * Each constant carries the display text held in its label.
 */
package com.bribetec.kiosk

enum class OperatorPage(val label: String) {
    OVERVIEW("Overview"),
    DEVICES("Devices"),
    CONTENT("Sync & Content"),
    DIAGNOSTICS("Diagnostics"),
    MAINTENANCE("Maintenance"),
}
