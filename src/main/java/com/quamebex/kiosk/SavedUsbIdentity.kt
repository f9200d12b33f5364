/*
 * Represents a saved USB device as vendor, product and serial, parsed from a colon-separated
 * string.
 */
package com.quamebex.kiosk

internal data class SavedUsbIdentity(val vendor: Int, val product: Int, val serial: String) {
    /**
     * The serial is compared only when permission is true and a saved serial is non-blank.
     */
    fun matches(vendor: Int, product: Int, permission: Boolean, serial: String) =
        this.vendor == vendor && this.product == product &&
            (!permission || this.serial.isBlank() || this.serial == serial)

    companion object {
        fun parse(value: String): SavedUsbIdentity? {
            // Limit 3 lets the serial itself contain colons; non-numeric vendor or product gives
            // null.
            val parts = value.split(':', limit = 3)
            return if (parts.size != 3) null else parts[0].toIntOrNull()
                ?.let { vendor -> parts[1].toIntOrNull()?.let { vendor to it } }
                ?.let { (vendor, product) -> SavedUsbIdentity(vendor, product, parts[2]) }
        }
    }
}
