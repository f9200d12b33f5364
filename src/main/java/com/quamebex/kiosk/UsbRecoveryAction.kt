/*
 * Names the next step for making a USB printer usable, from giving up to opening it.
 */
package com.quamebex.kiosk

internal enum class UsbRecoveryAction { DISABLED, NOT_DETECTED, REQUEST_PERMISSION, WAIT_PERMISSION, OPEN }
